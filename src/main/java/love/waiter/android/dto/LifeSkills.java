/*
 * Holds the life-skills answers of a user as read from the server's user JSON. There are no
 * setters, so each value comes only from deserialization, and any field is null when the request's
 * filter left this part out or the user never answered. Single answers are GenericElement values
 * and multi-choice answers are lists.
 */
package love.waiter.android.dto;

import java.util.ArrayList;

/** The "_lifeSkills" part of a user: studies, work, home, beliefs and habits. */
public class LifeSkills {
    private GenericElement educationLevel;
    private GenericElement activity;
    private GenericElement monthlyIncome;
    private GenericElement personalVehicle;
    private GenericElement currentHousing;
    /**
     * An answer held as a GenericElement like the others, not as a boolean.
     */
    private GenericElement isOwner;
    private GenericElement religion;
    /**
     * Multi-choice answers; either list may be null when nothing was sent, so callers must check
     * before iterating.
     */
    private ArrayList<GenericElement> pets;
    private ArrayList<GenericElement> foods;

    public GenericElement getEducationLevel() {
        return educationLevel;
    }

    public GenericElement getActivity() {
        return activity;
    }

    public GenericElement getMonthlyIncome() {
        return monthlyIncome;
    }

    public GenericElement getPersonalVehicle() {
        return personalVehicle;
    }

    public GenericElement getCurrentHousing() {
        return currentHousing;
    }

    public GenericElement getIsOwner() {
        return isOwner;
    }

    public GenericElement getReligion() {
        return religion;
    }

    public ArrayList<GenericElement> getPets() {
        return pets;
    }

    public ArrayList<GenericElement> getFoods() {
        return foods;
    }
}
