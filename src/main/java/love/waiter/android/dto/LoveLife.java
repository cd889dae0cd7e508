/*
 * Holds the love-life answers of a user as deserialized from the server, each a GenericElement
 * with no setter, so a field stays null when the request left it out or it was never answered.
 */
package love.waiter.android.dto;

/** The "_loveLife" part of a user: children and past relationships. */
public class LoveLife {
    private GenericElement children;
    private GenericElement longtermRelationships;
    private GenericElement longestRelation;
    /**
     * Kept as a GenericElement answer, not as a Date.
     */
    private GenericElement singleSince;
    private GenericElement relationType;
    private GenericElement familySituation;

    public GenericElement getChildren() {
        return children;
    }

    public GenericElement getLongtermRelationships() {
        return longtermRelationships;
    }

    public GenericElement getLongestRelation() {
        return longestRelation;
    }

    public GenericElement getSingleSince() {
        return singleSince;
    }

    public GenericElement getRelationType() {
        return relationType;
    }

    public GenericElement getFamilySituation() {
        return familySituation;
    }
}
