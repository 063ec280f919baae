// Stand-in for the push-messaging client library (its cloud service cannot be had here): a
// registration token made once per install and the topics this install follows, both kept on the
// device. No server sends to it, so no message ever arrives.
package pushmessaging

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

object PushMessaging {
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences("push_messaging", Context.MODE_PRIVATE)
    }

    fun token(): String {
        val p = checkNotNull(prefs) { "PushMessaging.init was not called" }
        return p.getString("token", null) ?: UUID.randomUUID().toString().also { p.edit().putString("token", it).apply() }
    }

    private fun topics(): Set<String> = prefs?.getStringSet("topics", null).orEmpty()

    fun subscribe(topic: String) = setTopics(topics() + topic)

    fun unsubscribe(topic: String) = setTopics(topics() - topic)

    private fun setTopics(topics: Set<String>) {
        checkNotNull(prefs) { "PushMessaging.init was not called" }.edit().putStringSet("topics", topics).apply()
    }
}
