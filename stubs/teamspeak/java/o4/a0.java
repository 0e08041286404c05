/* Stand-in for the TeamSpeak client (see README): only what the module hooks or reads. */
package o4;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.robv.android.xposed.XposedHelpers;

/** Event bus: c hands an event to each registered subscriber's public method that takes its type. */
public class a0 {
    private static final List<Object> SUBSCRIBERS = new CopyOnWriteArrayList<>();

    public static void b(Object subscriber) { SUBSCRIBERS.add(subscriber); }

    public static void d(Object subscriber) { SUBSCRIBERS.remove(subscriber); }

    public static void c(Object event) {
        for (Object subscriber : SUBSCRIBERS)
            for (Method method : subscriber.getClass().getMethods())
                if (method.getParameterCount() == 1 && method.getParameterTypes()[0] == event.getClass())
                    XposedHelpers.callMethod(subscriber, method.getName(), event);
    }
}
