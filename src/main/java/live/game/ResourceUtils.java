/*
 * Looks up resource IDs by type and name at run time through Resources.getIdentifier, searching
 * the package of the application context. Every typed getter delegates to getResourceId, which
 * throws NullPointerException for a null context or a null or blank type or name before any
 * lookup.
 */
package live.game;

import android.content.Context;
import android.content.res.Resources;

/**
 * 对于resources中的资源通过R.type.id的形式获取其ID，而跨应用需要通过该类来获取资源的ID.
 */
public class ResourceUtils {
    private static int getResourceId(Context context, String type, String attrNme) {

        if (context == null) {
            throw new NullPointerException("the context is null");
        }
        if (type == null || type.trim().length() == 0) {
            throw new NullPointerException("the type is null or empty");
        }
        if (attrNme == null || attrNme.trim().length() == 0) {
            throw new NullPointerException("the attrNme is null or empty");
        }
        // Names are resolved in the application context's package, while the Resources object
        // comes from the context passed in.
        String pkgName = context.getApplicationContext().getPackageName();
        Resources resources = context.getResources();
        // getIdentifier returns 0 when no resource matches, so every getter here returns 0 for an
        // unknown name instead of throwing.
        return resources.getIdentifier(attrNme, type, pkgName);
    }

    /**
     * 获得布局文件ID
     *
     * @param context 上下文
     * @param attrNme 布局的name
     */
    public static int getLayoutId(Context context, String attrNme) {
        return getResourceId(context, "layout", attrNme);
    }

    public static int getStringId(Context context, String attrNme) {
        return getResourceId(context, "string", attrNme);
    }

    public static String getStringByName(Context context, String attrNme) {
        Resources resources = context.getResources();
        int stringId = ResourceUtils.getStringId(context, attrNme);

        // For an unknown name the ID is 0, and getString then throws Resources.NotFoundException.
        String string = resources.getString(stringId);

        return string;
    }

    /**
     * 获得图片文件ID
     *
     * @param context 上下文
     * @param attrNme 图片的name
     */
    public static int getDrawableId(Context context, String attrNme) {
        return getResourceId(context, "drawable", attrNme);
    }

    public static int getMipmapId(Context context, String attrNme) {
        return getResourceId(context, "mipmap", attrNme);
    }

    public static int getIdResId(Context context, String attrNme) {
        return getResourceId(context, "id", attrNme);
    }

    public static int getAnimId(Context context, String attrNme) {
        return getResourceId(context, "anim", attrNme);
    }

    public static int getStyleId(Context context, String attrNme) {
        return getResourceId(context, "style", attrNme);
    }

    public static int getColorId(Context context, String attrNme) {
        return getResourceId(context, "color", attrNme);
    }
}
