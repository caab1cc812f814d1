/*
 * Base of the searches for an event of one person: holds the person's name, age range and sex.
 * Subclasses create these criteria and register them.
 */
package eelk.koguja.lib.search;

public class IndividualEventExpression extends Expression
	{
	public CriterionStr lastName;
	public CriterionStr firstName;
	public CriterionInt ageFrom;
	public CriterionInt ageTo;
	public CriterionInt sex;
	}
