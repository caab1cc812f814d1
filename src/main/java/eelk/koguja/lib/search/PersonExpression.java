/*
 * Defines the criteria for an advanced person search. The constructor creates each criterion with
 * an internal key and a localized label and registers it through addCriterion; lastName,
 * firstName, ageFrom, ageTo and sex are inherited fields filled here as well. Several criteria
 * override toString to render 'label=value' text, turning stored ids into names through cached
 * lookups and returning an empty string when there is nothing to show. getType reports this
 * expression as a person search.
 */
package eelk.koguja.lib.search;

import eelk.koguja.lib.dao.MAttribute;
import eelk.koguja.lib.dao.MCongregation;
import eelk.koguja.lib.dao.MGroup;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomGroup;
import eelk.koguja.lib.util.Resources;

import java.util.Calendar;
import java.util.StringTokenizer;

public class PersonExpression extends IndividualEventExpression
	{
	/**
	 * Joins attribute names in the display text of the attribute criteria, while the stored values
	 * separate ids with ';'.
	 */
	public static final String P_ATTR_DELIM = ",";

	public static final int ALL_CONGREGATIONS = 0;

	public final CriterionStr code;
	public final CriterionInt congregation;
	public CriterionBln fullMember;
	public final CriterionBln fullMemberThisYear;
	public final CriterionBln fullMemberLastYear;

	public final CriterionInt dayOfBirthFrom;
	public final CriterionInt monthOfBirthFrom;
	public final CriterionInt dayOfBirthTo;
	public final CriterionInt monthOfBirthTo;

	public final CriterionStr city;
	public final CriterionStr postcode;
	public final CriterionStr comment;
	public final CriterionStr positiveAttributes;
	public final CriterionStr negativeAttributes;

	public final CriterionInt group;
	public final CriterionFlt donationFrom;
	public final CriterionFlt donationTo;
	public final CriterionDdt donationDateFrom;
	public final CriterionDdt donationDateTo;
	public final CriterionInt donationType;

	public final CriterionDdt deathDateFrom;
	public final CriterionDdt deathDateTo;
	public final CriterionInt eventType;
	public final CriterionDdt eventDateFrom;
	public final CriterionDdt eventDateTo;

	/**
	 * Constructs PersonExpression with all criteria initialized.
	 */
	public PersonExpression()
		{
		lastName = new CriterionStr("lastname", Resources.getString("VPersonSearchAdvanced.lblSurename"));
		addCriterion(lastName);
		
		firstName = new CriterionStr("firstname", Resources.getString("VPersonSearchAdvanced.lblGivenName"));
		addCriterion(firstName);
		
		code = new CriterionStr("code", Resources.getString("VPersonSearchAdvanced.lblIdNumber"));
		addCriterion(code);
		
		// Shows the congregation name for the chosen id; an id missing from the MCongregation
		// cache yields an empty string.
		congregation = new CriterionInt("congregation", Resources.getString("VPersonSearchAdvanced.lblCongregation")) 
			{ 
				@Override
				public String toString() 
				{ 
					DomCongregation c = MCongregation.instance().getCashed(getValue()); 
					return c == null ? "" : getUserName() + "=" + c.getName();
				} 
			};
		addCriterion(congregation);

		// The year is taken once, when the object is built, so an expression built before a year
		// change keeps the old years in its keys and labels.
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		// The prefix is the previous year followed by a space, and it is put before both the key
		// and the label.
		String fullMemberPrefix = ((currentYear - 1) + " ");
		fullMemberLastYear = new CriterionBln(fullMemberPrefix + " fullmember",  fullMemberPrefix + Resources.getString("VPersonSearchAdvanced.chkFullMember"))
			{
				@Override
				public String toString()
					{
						// Renders only when checked; false yields an empty string, and the
						// setValue(false) below makes that the starting state.
						return getValue() ? (getUserName() + "=" + Resources.getGenString(encode(getValue()))) : "";
					}
			};
		fullMemberLastYear.setValue(false);
		addCriterion(fullMemberLastYear);
	
		// The prefix is rebuilt from the current year, so this criterion gets a key that differs
		// from the previous-year one.
		fullMemberPrefix = currentYear + " ";
		fullMemberThisYear = new CriterionBln(fullMemberPrefix + " fullmember",  fullMemberPrefix + Resources.getString("VPersonSearchAdvanced.chkFullMember"))
			{
				@Override
				public String toString()
					{
						return getValue() ? (getUserName() + "=" + Resources.getGenString(encode(getValue()))) : "";
					}
			};
		fullMemberThisYear.setValue(false);
		addCriterion(fullMemberThisYear);
		
		ageFrom = new CriterionInt("agefrom", Resources.getString("VPersonSearchAdvanced.criAgeFrom"));
		addCriterion(ageFrom);

		ageTo = new CriterionInt("ageTo", Resources.getString("VPersonSearchAdvanced.criAgeTo"));
		addCriterion(ageTo);

		dayOfBirthFrom = new CriterionInt("dayofbirthfrom", Resources.getString("VPersonSearchAdvanced.criDayOfBirthFrom"));
		addCriterion(dayOfBirthFrom);

		monthOfBirthFrom = new CriterionInt("monthofbirthfrom", Resources.getString("VPersonSearchAdvanced.criMonthOfBirthFrom"));
		addCriterion(monthOfBirthFrom);

		dayOfBirthTo = new CriterionInt("dayofbirthto", Resources.getString("VPersonSearchAdvanced.criDayOfBirthTo"));
		addCriterion(dayOfBirthTo);

		monthOfBirthTo = new CriterionInt("monthofbirthto", Resources.getString("VPersonSearchAdvanced.criMonthOfBirthTo"));
		addCriterion(monthOfBirthTo);

		city = new CriterionStr("city", Resources.getString("VPersonSearchAdvanced.lblPlace"));
		addCriterion(city);
		
		postcode = new CriterionStr("postcode", Resources.getString("VPersonSearchAdvanced.lblPostal"));
		addCriterion(postcode);
		
		comment = new CriterionStr("comment", Resources.getString("VPersonSearchAdvanced.lblNotes"));
		addCriterion(comment);
		
		sex = new CriterionInt("sex", Resources.getString("VPersonSearchAdvanced.lblSex")) 
			{ 
				@Override
				public String toString() 
				{ 	
					// Value 0 is shown as male and every other value as female.
					return getValue() == 0 ? getUserName() + "=" + Resources.getGenString("Male") : getUserName() + "=" + Resources.getGenString("Female");
				} 
			};
		addCriterion(sex);

		positiveAttributes = new CriterionStr("positiveattributes", Resources.getString("VPersonSearchAdvanced.criAttrPos")) 
			{ 
				@Override
				public String toString() 
				{ 	
					// The value is a ';'-separated list of attribute ids: '3;7' becomes
					// 'label=A,B' with the cached names of attributes 3 and 7. The substring cuts
					// the trailing delimiter, an empty value gives an empty string, and a
					// non-numeric token makes parseInt throw NumberFormatException.
					StringBuilder result = new StringBuilder(getUserName() + "=");
					StringTokenizer st = new StringTokenizer(getValue(), ";");
					if (!st.hasMoreTokens())
						return "";
					while (st.hasMoreTokens())
						{
							int i = Integer.parseInt(st.nextToken());
							result.append(MAttribute.instance().getCashed(i)).append(P_ATTR_DELIM);
						}
					return result.substring(0, result.length() - 1);
				} 
			};
		addCriterion(positiveAttributes);
		
		negativeAttributes = new CriterionStr("negativeattributes", Resources.getString("VPersonSearchAdvanced.criAttrNeg")) 
			{ 
				@Override
				public String toString() 
				{ 	
					// Renders the same way as the positive attributes.
					StringBuilder result = new StringBuilder(getUserName() + "=");
					StringTokenizer st = new StringTokenizer(getValue(), ";");
					if (!st.hasMoreTokens())
						return "";
					while (st.hasMoreTokens())
						{
							int i = Integer.parseInt(st.nextToken());
							result.append(MAttribute.instance().getCashed(i)).append(P_ATTR_DELIM);
						}					
					return result.substring(0, result.length() - 1);
				} 
			};
		addCriterion(negativeAttributes);

		group = new CriterionInt("group", Resources.getString("VPersonSearchAdvanced.lblGroup")) 
			{
			@Override
			public String toString() 
				{ 	
					// Group ids are resolved through the MGroup cache; an unknown id yields an
					// empty string.
					DomGroup g = MGroup.instance().getCashed(getValue());
					return g == null ? "" : getUserName() + "=" + g.getName();
				} 
			};
		addCriterion(group);
		
		donationFrom = new CriterionFlt("donationfrom", Resources.getString("VPersonSearchAdvanced.criDonationFrom"));
		addCriterion(donationFrom);
		
		donationTo = new CriterionFlt("donationTo", Resources.getString("VPersonSearchAdvanced.criDonationTo"));
		addCriterion(donationTo);
		
		donationDateFrom = new CriterionDdt("donationdatefrom", Resources.getString("VPersonSearchAdvanced.criDonationDateFrom"));
		addCriterion(donationDateFrom);
		
		donationDateTo = new CriterionDdt("donationdateTo", Resources.getString("VPersonSearchAdvanced.criDonationDateTo"));
		addCriterion(donationDateTo);
		
		donationType = new CriterionInt("donationType", Resources.getString("VPersonSearchAdvanced.criDonationType"));
		addCriterion(donationType);
		
		deathDateFrom = new CriterionDdt("deathdatefrom", Resources.getString("VPersonSearchAdvanced.criDeathDateFrom"));
		addCriterion(deathDateFrom);
		
		deathDateTo = new CriterionDdt("deathdateTo", Resources.getString("VPersonSearchAdvanced.criDeathDateTo"));
		addCriterion(deathDateTo);

		eventType = new CriterionInt("eventtype", Resources.getString("VPersonSearchAdvanced.lblEventType"));
		
		addCriterion(eventType);
		
		eventDateFrom = new CriterionDdt("eventdatefrom", Resources.getString("VPersonSearchAdvanced.criEventDateFrom"));
		addCriterion(eventDateFrom);
		
		eventDateTo = new CriterionDdt("eventdateto", Resources.getString("VPersonSearchAdvanced.criEventDateTo"));
		addCriterion(eventDateTo);
		}

	@Override
	protected int getType()
		{
		// person search type
		return 5;
		}
	}
