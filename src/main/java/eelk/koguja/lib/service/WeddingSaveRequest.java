/*
 * Carries one wedding save: the wedding, its participants, the groom's and bride's person ids and
 * whether the wedding is new.
 */
package eelk.koguja.lib.service;

import eelk.koguja.lib.model.DomParticipant;
import eelk.koguja.lib.model.DomWedding;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WeddingSaveRequest {
	private DomWedding wedding;
	private List<DomParticipant> participants = new ArrayList<>();
	private Integer groomPersonId;
	private Integer bridePersonId;
	private boolean createMode;
}
