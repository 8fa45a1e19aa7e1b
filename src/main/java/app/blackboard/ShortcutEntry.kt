/*
 * Models a shortcut as a path with an optional display name and thumbnail path, and stores a list
 * of them in default shared preferences. Each shortcut is serialized by toString as three
 * '*'-separated fields; save writes these strings as a JSON array under "key_shortcuts".
 * ShortcutLoadTask reads that array back on a background thread, rebuilds entries with parse, and
 * hands the list to a ShortcutLoadCallback on the main thread.
 */
package app.blackboard

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import androidx.preference.PreferenceManager
import java.lang.ref.WeakReference
import org.json.JSONArray

class Shortcut(val path: String) {

    /**
     * display name; when empty, the part of [path] after the last backslash is used
     */
    var name: String = ""
        get() {
            if (field.isEmpty())
            {
                // Splits on backslashes, so for "C:\Games\run.exe" the fallback name is "run.exe";
                // a path with no backslash returns the empty field.
                val slashIdx = path.lastIndexOf("\\")
                if (slashIdx != -1)
                    return path.substring(slashIdx + 1)
            }
            return field
        }

    var thumbnailPath: String = ""

    override fun toString(): String {
        return "$path*$name*$thumbnailPath"
    }

    class ShortcutLoadTask(
        context: Context,
        private val listener: ShortcutLoadCallback
    ) : AsyncTask<Void, Void, List<Shortcut>>() {
        /**
         * Held weakly so a pending task does not keep the context alive; if it has been collected
         * the task returns an empty list.
         */
        private val contextRef: WeakReference<Context> = WeakReference(context)

        override fun doInBackground(vararg params: Void?): List<Shortcut> {
            val resultShortcuts = mutableListOf<Shortcut>()
            val context = contextRef.get() ?: return resultShortcuts
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
                ?: return resultShortcuts
            val jsonString = sp.getString("key_shortcuts", null)
                ?: return resultShortcuts

            try {
                val jsonArray = JSONArray(jsonString)
                for (i in 0 until jsonArray.length()) {
                    // Non-string array entries are skipped rather than failing the whole load.
                    val item = jsonArray.get(i) as? String ?: continue
                    parse(item)?.let { resultShortcuts.add(it) }
                }

            } catch (e: Exception) {
                // A malformed array still yields the shortcuts parsed before the error.
                e.printStackTrace()
            }
            return resultShortcuts
        }

        override fun onPostExecute(shortcutList: List<Shortcut>) {
            super.onPostExecute(shortcutList)
            // Runs on the main thread, so the callback may update UI directly.
            listener.onShortcutsLoaded(shortcutList)
        }
    }

    companion object ShortcutStorage {

        fun parse(shortcutStr: String): Shortcut? {
            // Trailing empty fields are dropped, e.g. "C:\a.exe**" gives one part, leaving name
            // and thumbnail empty; an empty string gives no parts and returns null.
            val parts = shortcutStr.split("\\*".toRegex())
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()
            return if (parts.isNotEmpty()) {
                val entry = Shortcut(parts[0])

                if (parts.size > 1)
                    entry.name = parts[1]
                if (parts.size > 2)
                    entry.thumbnailPath = parts[2]
                entry
            } else null
        }


        fun save(context: Context, shortcutList: List<Shortcut>) {
            Log.e("ds", "updateShortcuts: $shortcutList")
            val strList = mutableListOf<String>()
            for (shortcut in shortcutList) {
                strList.add(shortcut.toString())
            }

            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sp.edit()
            // This writes a JSON array of path*name*tag strings under the key ShortcutLoadTask
            // reads.
            editor.putString("key_shortcuts", JSONArray(strList).toString())
            editor.apply()
        }
    }

    interface ShortcutLoadCallback {
        fun onShortcutsLoaded(shortcutList: List<Shortcut>)
    }
}
