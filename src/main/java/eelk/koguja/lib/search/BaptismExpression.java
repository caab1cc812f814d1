/*
 * Criteria of a baptism search, read by MBaptism.search in the argument order of f_search_baptism.
 * Each criterion uses its lower-case field name as both key and label.
 */
package eelk.koguja.lib.search;

/**
 * The five person criteria are inherited non-final fields of IndividualEventExpression, and this
 * constructor is what creates and registers them.
 */
public class BaptismExpression extends IndividualEventExpression
	{
	public final CriterionStr documentNumberFrom;
	public final CriterionStr documentNumberTo;
	public final CriterionInt congregation;
	/**
	 * state and stateExcept are separate integer criteria, so both can be set at once.
	 */
	public final CriterionInt state;
	public final CriterionInt stateExcept;
	public final CriterionDdt eventDateStart;
	public final CriterionDdt eventDateEnd;
	public final CriterionDdt appDateStart;
	public final CriterionDdt appDateEnd;
	/**
	 * These hold java.sql.Time values, separate from the date bounds above.
	 */
	public final CriterionTime eventTimeStart;
	public final CriterionTime eventTimeEnd;
	public final CriterionInt place;
	public final CriterionDdt birthDate;
	public final CriterionStr participantFirstName;
	public final CriterionStr participantLastName;

	/**
	 * The order of the addCriterion calls is the order Expression.toString lists the criteria. For
	 * example, with lastName set to Tamm and ageFrom set to 30, the text is "lastname=Tamm,
	 * agefrom=30". Moving a call changes that text as well as the order in which the criteria are
	 * read.
	 */
	public BaptismExpression()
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
		// The inherited fields are set here, between place and birthDate. The last name comes
		// before the first name, unlike the participant pair at the end.
		lastName = addCriterion(new CriterionStr("lastname", "lastname"));
		firstName = addCriterion(new CriterionStr("firstname", "firstname"));
		birthDate = addCriterion(new CriterionDdt("birthdate", "birthdate"));
		ageFrom = addCriterion(new CriterionInt("agefrom", "agefrom"));
		ageTo = addCriterion(new CriterionInt("ageto", "ageto"));
		sex = addCriterion(new CriterionInt("sex", "sex"));
		participantFirstName = addCriterion(new CriterionStr("participantfirstname", "participantfirstname"));
		participantLastName = addCriterion(new CriterionStr("participantlastname", "participantlastname"));
		}
	}
