/*
 * Criteria of a baptism search, read by MBaptism.search in the argument order of f_search_baptism.
 * Each criterion uses its lower-case field name as both key and label.
 */
package eelk.koguja.lib.search;

public class BaptismExpression extends IndividualEventExpression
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
	public final CriterionDdt birthDate;
	public final CriterionStr participantFirstName;
	public final CriterionStr participantLastName;

	public BaptismExpression()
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
		lastName = new CriterionStr("lastname", "lastname");
		addCriterion(lastName);
		firstName = new CriterionStr("firstname", "firstname");
		addCriterion(firstName);
		birthDate = new CriterionDdt("birthdate", "birthdate");
		addCriterion(birthDate);
		ageFrom = new CriterionInt("agefrom", "agefrom");
		addCriterion(ageFrom);
		ageTo = new CriterionInt("ageto", "ageto");
		addCriterion(ageTo);
		sex = new CriterionInt("sex", "sex");
		addCriterion(sex);
		participantFirstName = new CriterionStr("participantfirstname", "participantfirstname");
		addCriterion(participantFirstName);
		participantLastName = new CriterionStr("participantlastname", "participantlastname");
		addCriterion(participantLastName);
		}
	}
