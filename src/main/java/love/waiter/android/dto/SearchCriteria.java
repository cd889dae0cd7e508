/*
 * Holds the user's search criteria as deserialized from the server; the class has no setters, so
 * its values come only from the user's JSON.
 */
package love.waiter.android.dto;

import java.util.ArrayList;

/** The "_searchCriteria" part of a user: whom the daily search looks for. */
public class SearchCriteria {
    /**
     * Boxed bounds: null means no bound was set, so unboxing without a check would throw.
     */
    private Integer minAge;
    private Integer maxAge;
    private Integer minWeight;
    private Integer maxWeight;
    private Integer minHeight;
    private Integer maxHeight;
    /**
     * Text forms sent next to the numeric weight and height bounds, read as they are rather than
     * formatted from the numbers.
     */
    private String minWeightDisplay;
    private String maxWeightDisplay;
    private String minHeightDisplay;
    private String maxHeightDisplay;
    /**
     * Boxed like the bounds, so null when no radius was sent.
     */
    private Integer searchRadius;
    private GenericElement childrenQuantity;
    private GenericElement educationLevel;
    private GenericElement cigarette;
    /**
     * Lists allow several accepted values, where the single criteria above each hold one
     * GenericElement.
     */
    private ArrayList<GenericElement> religion;
    private ArrayList<GenericElement> origin;

    public Integer getMinAge() {
        return minAge;
    }

    public Integer getMaxAge() {
        return maxAge;
    }

    public Integer getMinWeight() {
        return minWeight;
    }

    public Integer getMaxWeight() {
        return maxWeight;
    }

    public Integer getMinHeight() {
        return minHeight;
    }

    public Integer getMaxHeight() {
        return maxHeight;
    }

    public String getMinWeightDisplay() {
        return minWeightDisplay;
    }

    public String getMaxWeightDisplay() {
        return maxWeightDisplay;
    }

    public String getMinHeightDisplay() {
        return minHeightDisplay;
    }

    public String getMaxHeightDisplay() {
        return maxHeightDisplay;
    }

    /** In km. */
    public Integer getSearchRadius() {
        return searchRadius;
    }

    public GenericElement getChildrenQuantity() {
        return childrenQuantity;
    }

    public GenericElement getEducationLevel() {
        return educationLevel;
    }

    public GenericElement getCigarette() {
        return cigarette;
    }

    public ArrayList<GenericElement> getReligion() {
        return religion;
    }

    public ArrayList<GenericElement> getOrigin() {
        return origin;
    }
}
