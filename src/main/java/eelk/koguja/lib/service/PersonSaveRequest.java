/*
 * Carries everything one person save needs: the person itself, its citizenship, congregation,
 * addresses and attributes, and two flags that choose between creating and updating the person
 * row. PersonSaveService reads it in a single pass, so all fields must be filled before saving
 * starts.
 */
package eelk.koguja.lib.service;

import eelk.koguja.lib.model.DomAttribute;
import eelk.koguja.lib.model.DomPerson;
import eelk.koguja.lib.model.DomPersonAddress;

import java.util.ArrayList;
import java.util.List;

public class PersonSaveRequest {
    private List<DomPersonAddress> addresses;
    /**
     * Starts empty, and the setter maps null back to an empty list, so this getter never returns
     * null, unlike the getters for addresses and attributes.
     */
    private List<Integer> deletedAddressIds = new ArrayList<>();
    private List<DomAttribute> attributes;
    private Integer citizenshipId;
    private Integer congregationId;
    /**
     * Checked before updatePersonData, so when both flags are true the person is created, not
     * modified.
     */
    private boolean createMode;
    private DomPerson person;
    /**
     * With both flags false, the person row is left untouched and only related data is saved under
     * the person's existing id.
     */
    private boolean updatePersonData;

    public List<DomPersonAddress> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<DomPersonAddress> addresses) {
        this.addresses = addresses;
    }

    public List<Integer> getDeletedAddressIds() {
        return deletedAddressIds;
    }

    public void setDeletedAddressIds(List<Integer> deletedAddressIds) {
        this.deletedAddressIds = deletedAddressIds == null ? new ArrayList<>() : deletedAddressIds;
    }

    public List<DomAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<DomAttribute> attributes) {
        this.attributes = attributes;
    }

    public Integer getCitizenshipId() {
        return citizenshipId;
    }

    public void setCitizenshipId(Integer citizenshipId) {
        this.citizenshipId = citizenshipId;
    }

    public Integer getCongregationId() {
        return congregationId;
    }

    public void setCongregationId(Integer congregationId) {
        this.congregationId = congregationId;
    }

    public DomPerson getPerson() {
        return person;
    }

    public void setPerson(DomPerson person) {
        this.person = person;
    }

    public boolean isCreateMode() {
        return createMode;
    }

    public void setCreateMode(boolean createMode) {
        this.createMode = createMode;
    }

    public boolean isUpdatePersonData() {
        return updatePersonData;
    }

    public void setUpdatePersonData(boolean updatePersonData) {
        this.updatePersonData = updatePersonData;
    }
}
