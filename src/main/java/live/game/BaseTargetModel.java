package live.game;

/**
 * A list item indexed by the first letter of a name: getTarget() gives the name, and the index
 * tag ("A".."Z", or "#") is filled by GameIndexSorter or set directly. The tag is the title of the
 * item's group in an index bar or a section header.
 */
public abstract class BaseTargetModel {

    private String baseIndexTag = "";
    private String baseIndexPinyin = "";

    /**
     * The name the item is indexed and sorted by.
     */
    public abstract String getTarget();

    public String getBaseIndexTag() {
        return baseIndexTag;
    }

    public void setBaseIndexTag(String baseIndexTag) {
        this.baseIndexTag = baseIndexTag == null ? "" : baseIndexTag;
    }

    /**
     * The sort key worked out for the name (the name itself, compared in Chinese order).
     */
    public String getBaseIndexPinyin() {
        return baseIndexPinyin;
    }

    public void setBaseIndexPinyin(String baseIndexPinyin) {
        this.baseIndexPinyin = baseIndexPinyin == null ? "" : baseIndexPinyin;
    }
}
