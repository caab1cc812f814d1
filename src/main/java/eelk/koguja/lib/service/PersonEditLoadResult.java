/*
 * Carries what a person form needs: the person, its citizenship and congregation ids, attributes,
 * and the baptism, confirmation, wedding and funeral records.
 */
package eelk.koguja.lib.service;

import eelk.koguja.lib.model.DomAttribute;
import eelk.koguja.lib.model.DomBaptism;
import eelk.koguja.lib.model.DomConfirmation;
import eelk.koguja.lib.model.DomFuneral;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomWedding;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PersonEditLoadResult {
	private DomPerson person;
	private Integer citizenshipId;
	private Integer congregationId;
	private List<DomAttribute> attributes;
	private DomBaptism baptism;
	private DomConfirmation confirmation;
	private DomWedding wedding;
	private DomFuneral funeral;
}
