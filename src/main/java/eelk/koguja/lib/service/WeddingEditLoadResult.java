/*
 * Carries what a wedding form needs: the wedding, its participants, groom and bride, and for a new
 * wedding the next document number.
 */
package eelk.koguja.lib.service;

import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomWedding;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WeddingEditLoadResult {
	private DomWedding wedding;
	private List<DomParticipant> participants;
	private String nextDocumentNumber;
	private DomPerson groom;
	private DomPerson bride;
}
