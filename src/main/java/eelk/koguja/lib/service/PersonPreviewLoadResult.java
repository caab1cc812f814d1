/*
 * Carries the data for a person preview as one mutable bean: the selected person, close family,
 * address and congregation. It also holds lists of attributes, children, group memberships,
 * events, donation sums, relatives and two kinds of history. It has no logic; each field is set
 * and read through a plain getter and setter pair. No field has a default beyond Java's, so
 * anything not set stays null, or false for the visibility flag. The getters return the stored
 * list reference itself.
 */
package eelk.koguja.lib.service;

import eelk.koguja.lib.model.DomAddress;
import eelk.koguja.lib.model.DomAttribute;
import eelk.koguja.lib.model.DomCongregation;
import eelk.koguja.lib.model.DomDonationsSum;
import eelk.koguja.lib.model.DomGroupMember;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomPersonEventHistory;
import eelk.koguja.lib.model.DomPersonHistory;
import eelk.koguja.lib.model.DomPersonWithRelationType;
import eelk.koguja.lib.model.DomShortEvent;

import java.util.List;

public class PersonPreviewLoadResult {
	/**
	 * Defaults to false until setPrivateDataVisible is called; no other member reads it.
	 */
	private boolean privateDataVisible;
	private DomPerson selectedPerson;
	/**
	 * Single related persons; each stays null unless it is set, so callers must allow for a
	 * missing value.
	 */
	private DomPerson spouse;
	private DomPerson father;
	private DomPerson mother;
	private DomAddress address;
	private DomCongregation congregation;
	private List<DomAttribute> attributes;
	private List<DomPerson> children;
	private List<DomGroupMember> groupMemberships;
	private List<DomShortEvent> events;
	private List<DomDonationsSum> donations;
	private List<DomPersonWithRelationType> relatives;
	/**
	 * Two separate histories with different element types, DomPersonEventHistory here and
	 * DomPersonHistory below, each with its own accessor pair.
	 */
	private List<DomPersonEventHistory> history;
	private List<DomPersonHistory> personHistory;

	public DomAddress getAddress() {
		return address;
	}

	public void setAddress(DomAddress address) {
		this.address = address;
	}

	public List<DomAttribute> getAttributes() {
		return attributes;
	}

	/**
	 * Stores the caller's list as is, without copying, so later changes to that list show through
	 * getAttributes; the other list setters behave the same way.
	 */
	public void setAttributes(List<DomAttribute> attributes) {
		this.attributes = attributes;
	}

	public List<DomPerson> getChildren() {
		return children;
	}

	public void setChildren(List<DomPerson> children) {
		this.children = children;
	}

	public DomCongregation getCongregation() {
		return congregation;
	}

	public void setCongregation(DomCongregation congregation) {
		this.congregation = congregation;
	}

	public List<DomDonationsSum> getDonations() {
		return donations;
	}

	public void setDonations(List<DomDonationsSum> donations) {
		this.donations = donations;
	}

	public List<DomShortEvent> getEvents() {
		return events;
	}

	public void setEvents(List<DomShortEvent> events) {
		this.events = events;
	}

	public DomPerson getFather() {
		return father;
	}

	public void setFather(DomPerson father) {
		this.father = father;
	}

	public List<DomGroupMember> getGroupMemberships() {
		return groupMemberships;
	}

	public void setGroupMemberships(List<DomGroupMember> groupMemberships) {
		this.groupMemberships = groupMemberships;
	}

	public List<DomPersonEventHistory> getHistory() {
		return history;
	}

	public void setHistory(List<DomPersonEventHistory> history) {
		this.history = history;
	}

	public DomPerson getMother() {
		return mother;
	}

	public void setMother(DomPerson mother) {
		this.mother = mother;
	}

	public List<DomPersonHistory> getPersonHistory() {
		return personHistory;
	}

	public void setPersonHistory(List<DomPersonHistory> personHistory) {
		this.personHistory = personHistory;
	}

	public boolean isPrivateDataVisible() {
		return privateDataVisible;
	}

	public void setPrivateDataVisible(boolean privateDataVisible) {
		this.privateDataVisible = privateDataVisible;
	}

	public List<DomPersonWithRelationType> getRelatives() {
		return relatives;
	}

	public void setRelatives(List<DomPersonWithRelationType> relatives) {
		this.relatives = relatives;
	}

	public DomPerson getSelectedPerson() {
		return selectedPerson;
	}

	public void setSelectedPerson(DomPerson selectedPerson) {
		this.selectedPerson = selectedPerson;
	}

	public DomPerson getSpouse() {
		return spouse;
	}

	public void setSpouse(DomPerson spouse) {
		this.spouse = spouse;
	}
}
