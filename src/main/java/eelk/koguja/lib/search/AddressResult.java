/*
 * One row of address search output; used only as the result type argument of the address DAO.
 */
package eelk.koguja.lib.search;

public class AddressResult extends Result
{
}
