/*
 * Criteria of a wedding search, read by MWedding.search in the argument order of f_search_wedding.
 * Each criterion uses its lower-case field name as both key and label.
 */
package eelk.koguja.lib.search;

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
	public final CriterionStr brideLastName;
	public final CriterionStr brideFirstName;
	public final CriterionDdt brideBirthDate;
	public final CriterionStr groomLastName;
	public final CriterionStr groomFirstName;
	public final CriterionDdt groomBirthDate;
	public final CriterionStr participantFirstName;
	public final CriterionStr participantLastName;

	public WeddingExpression()
		{
		documentNumberFrom = new CriterionStr("documentnumberfrom", "documentnumberfrom");
		addCriterion(documentNumberFrom);
		documentNumberTo = new CriterionStr("documentnumberto", "documentnumberto");
		addCriterion(documentNumberTo);
		congregation = new CriterionInt("congregation", "congregation");
		addCriterion(congregation);
		state = new CriterionInt("state", "state");
		addCriterion(state);
		stateExcept = new CriterionInt("stateexcept", "stateexcept");
		addCriterion(stateExcept);
		eventDateStart = new CriterionDdt("eventdatestart", "eventdatestart");
		addCriterion(eventDateStart);
		eventDateEnd = new CriterionDdt("eventdateend", "eventdateend");
		addCriterion(eventDateEnd);
		appDateStart = new CriterionDdt("appdatestart", "appdatestart");
		addCriterion(appDateStart);
		appDateEnd = new CriterionDdt("appdateend", "appdateend");
		addCriterion(appDateEnd);
		eventTimeStart = new CriterionTime("eventtimestart", "eventtimestart");
		addCriterion(eventTimeStart);
		eventTimeEnd = new CriterionTime("eventtimeend", "eventtimeend");
		addCriterion(eventTimeEnd);
		place = new CriterionInt("place", "place");
		addCriterion(place);
		brideLastName = new CriterionStr("bridelastname", "bridelastname");
		addCriterion(brideLastName);
		brideFirstName = new CriterionStr("bridefirstname", "bridefirstname");
		addCriterion(brideFirstName);
		brideBirthDate = new CriterionDdt("bridebirthdate", "bridebirthdate");
		addCriterion(brideBirthDate);
		groomLastName = new CriterionStr("groomlastname", "groomlastname");
		addCriterion(groomLastName);
		groomFirstName = new CriterionStr("groomfirstname", "groomfirstname");
		addCriterion(groomFirstName);
		groomBirthDate = new CriterionDdt("groombirthdate", "groombirthdate");
		addCriterion(groomBirthDate);
		participantFirstName = new CriterionStr("participantfirstname", "participantfirstname");
		addCriterion(participantFirstName);
		participantLastName = new CriterionStr("participantlastname", "participantlastname");
		addCriterion(participantLastName);
		}
	}
