package live.game;

import android.app.Activity;
import android.view.View;

import com.drararia.custom_library.view.ViewUtils.ViewClick;
import com.drararia.custom_library.view.ViewUtils.ViewInject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Binds {@link ViewInject} fields to the views they name and sets {@link ViewClick} methods as
 * click listeners, for the target's class and its superclasses up to the framework classes.
 * Injecting again binds the same views and listeners again, so it is safe to repeat.
 */
public class ViewInjector {

    /**
     * Injects an activity whose content view is set; BaseActivity does this for @ContentView.
     */
    public static void inject(Activity activity) {
        inject(activity, activity.getWindow().getDecorView());
    }

    public static void inject(Object target, View root) {
        for (Class<?> cls = target.getClass(); cls != null && !isFrameworkClass(cls); cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                ViewInject inject = field.getAnnotation(ViewInject.class);
                if (inject == null) {
                    continue;
                }
                View view = findView(root, inject.value(), inject.parentId());
                if (view != null) {
                    try {
                        field.setAccessible(true);
                        field.set(target, view);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            for (Method method : cls.getDeclaredMethods()) {
                ViewClick click = method.getAnnotation(ViewClick.class);
                if (click == null) {
                    continue;
                }
                method.setAccessible(true);
                View.OnClickListener listener = new ClickListener(target, method);
                // Ids that the layout does not hold are skipped.
                for (int id : click.values()) {
                    View view = findView(root, id, click.parentId());
                    if (view != null) {
                        view.setOnClickListener(listener);
                    }
                }
            }
        }
    }

    /**
     * With a parent id, the view is looked up inside that parent only.
     */
    private static View findView(View root, int id, int parentId) {
        if (parentId != 0) {
            View parent = root.findViewById(parentId);
            return parent == null ? null : parent.findViewById(id);
        }
        return root.findViewById(id);
    }

    private static boolean isFrameworkClass(Class<?> cls) {
        String name = cls.getName();
        return name.startsWith("android.") || name.startsWith("androidx.") || name.startsWith("java.");
    }

    /**
     * Calls a @ViewClick method with the clicked view.
     */
    private static class ClickListener implements View.OnClickListener {
        private final Object target;
        private final Method method;

        ClickListener(Object target, Method method) {
            this.target = target;
            this.method = method;
        }

        @Override
        public void onClick(View v) {
            try {
                method.invoke(target, v);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new IllegalStateException(cause);
            }
        }
    }
}
