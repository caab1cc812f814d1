/*
 * One row of user search output; used only as the result type argument of MUser.
 */
package eelk.koguja.lib.search;

public class UserResult extends Result
{
}
