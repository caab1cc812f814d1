/*
 * One row of person-address search output; used only as the result type argument of MPersonAddress.
 */
package eelk.koguja.lib.search;

public class PersonAddressResult extends Result
{
}
