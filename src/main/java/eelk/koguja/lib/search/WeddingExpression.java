/*
 * Criteria of a wedding search, read by MWedding.search in the argument order of f_search_wedding.
 * Each criterion uses its lower-case field name as both key and label.
 */
package eelk.koguja.lib.search;

/**
 * Extends Expression directly, so there are no inherited name, age or sex criteria; bride and
 * groom each get their own name and birth-date criteria instead.
 */
public class WeddingExpression extends Expression
	{
	public final CriterionStr documentNumberFrom;
	public final CriterionStr documentNumberTo;
	public final CriterionInt congregation;
	public final CriterionInt state;
	public final CriterionInt stateExcept;
	public final CriterionDdt eventDateStart;
	public final CriterionDdt eventDateEnd;
	public final CriterionDdt appDateStart;
	public final CriterionDdt appDateEnd;
	public final CriterionTime eventTimeStart;
	public final CriterionTime eventTimeEnd;
	public final CriterionInt place;
	/**
	 * No age or sex criteria exist for either person here, only names and birth dates.
	 */
	public final CriterionStr brideLastName;
	public final CriterionStr brideFirstName;
	public final CriterionDdt brideBirthDate;
	public final CriterionStr groomLastName;
	public final CriterionStr groomFirstName;
	public final CriterionDdt groomBirthDate;
	/**
	 * Participant names are a separate pair from the bride and groom names.
	 */
	public final CriterionStr participantFirstName;
	public final CriterionStr participantLastName;

	/**
	 * The first twelve registrations match BaptismExpression in key and order, and the bride,
	 * groom and participant criteria follow. Registration order sets the order in toString. For
	 * example, with brideLastName set to Kask and groomLastName set to an empty string,
	 * CriterionStr renders the empty value as "", so it is skipped and the text is
	 * "bridelastname=Kask".
	 */
	public WeddingExpression()
		{
		documentNumberFrom = addCriterion(new CriterionStr("documentnumberfrom", "documentnumberfrom"));
		documentNumberTo = addCriterion(new CriterionStr("documentnumberto", "documentnumberto"));
		congregation = addCriterion(new CriterionInt("congregation", "congregation"));
		state = addCriterion(new CriterionInt("state", "state"));
		stateExcept = addCriterion(new CriterionInt("stateexcept", "stateexcept"));
		eventDateStart = addCriterion(new CriterionDdt("eventdatestart", "eventdatestart"));
		eventDateEnd = addCriterion(new CriterionDdt("eventdateend", "eventdateend"));
		appDateStart = addCriterion(new CriterionDdt("appdatestart", "appdatestart"));
		appDateEnd = addCriterion(new CriterionDdt("appdateend", "appdateend"));
		eventTimeStart = addCriterion(new CriterionTime("eventtimestart", "eventtimestart"));
		eventTimeEnd = addCriterion(new CriterionTime("eventtimeend", "eventtimeend"));
		place = addCriterion(new CriterionInt("place", "place"));
		// For the bride and the groom the last name is registered before the first name. The
		// participant pair below has the opposite order, so each pair has to keep its own order.
		brideLastName = addCriterion(new CriterionStr("bridelastname", "bridelastname"));
		brideFirstName = addCriterion(new CriterionStr("bridefirstname", "bridefirstname"));
		brideBirthDate = addCriterion(new CriterionDdt("bridebirthdate", "bridebirthdate"));
		groomLastName = addCriterion(new CriterionStr("groomlastname", "groomlastname"));
		groomFirstName = addCriterion(new CriterionStr("groomfirstname", "groomfirstname"));
		groomBirthDate = addCriterion(new CriterionDdt("groombirthdate", "groombirthdate"));
		participantFirstName = addCriterion(new CriterionStr("participantfirstname", "participantfirstname"));
		participantLastName = addCriterion(new CriterionStr("participantlastname", "participantlastname"));
		}
	}
