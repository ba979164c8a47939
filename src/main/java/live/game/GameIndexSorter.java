package live.game;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Gives each item its index tag from the first character of its name and sorts the list by tag,
 * then by name. A Latin letter is its own tag (upper case); a Chinese character gets the initial
 * of its pinyin, found with the Chinese collation order (which follows pinyin); anything else,
 * and an empty name, gets "#", which sorts last.
 */
public class GameIndexSorter {

    /** The first characters (in pinyin order) of the initials A to Z; I, U and V start none. */
    private static final String[] BOUNDARIES = {"阿", "芭", "擦", "搭", "蛾", "发", "噶", "哈", "击", "喀", "垃",
            "妈", "拿", "哦", "啪", "期", "然", "撒", "塌", "挖", "昔", "压", "匝"};
    private static final String INITIALS = "ABCDEFGHJKLMNOPQRSTWXYZ";
    /** The last character of the pinyin range; later characters get "#". */
    private static final String LAST = "座";

    private final Collator collator = Collator.getInstance(Locale.CHINA);

    public void sort(List<? extends BaseTargetModel> list) {
        if (list == null) {
            return;
        }
        for (BaseTargetModel item : list) {
            String target = item.getTarget() == null ? "" : item.getTarget().trim();
            item.setBaseIndexPinyin(target);
            item.setBaseIndexTag(tagOf(target));
        }
        Collections.sort(list, new Comparator<BaseTargetModel>() {
            @Override
            public int compare(BaseTargetModel a, BaseTargetModel b) {
                String tagA = a.getBaseIndexTag();
                String tagB = b.getBaseIndexTag();
                if (!tagA.equals(tagB)) {
                    if ("#".equals(tagA)) return 1;
                    if ("#".equals(tagB)) return -1;
                    return tagA.compareTo(tagB);
                }
                return collator.compare(a.getBaseIndexPinyin(), b.getBaseIndexPinyin());
            }
        });
    }

    /**
     * The index tag of a name.
     */
    public String tagOf(String name) {
        if (name == null || name.length() == 0) {
            return "#";
        }
        char first = name.charAt(0);
        if ((first >= 'a' && first <= 'z') || (first >= 'A' && first <= 'Z')) {
            return String.valueOf(Character.toUpperCase(first));
        }
        if (first >= 0x4E00 && first <= 0x9FA5) {
            String ch = String.valueOf(first);
            if (collator.compare(ch, BOUNDARIES[0]) < 0 || collator.compare(ch, LAST) > 0) {
                return "#";
            }
            for (int i = BOUNDARIES.length - 1; i >= 0; i--) {
                if (collator.compare(ch, BOUNDARIES[i]) >= 0) {
                    return String.valueOf(INITIALS.charAt(i));
                }
            }
        }
        return "#";
    }
}
