package ru.sylatia.kscrypto.utils

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import ru.sylatia.kscrypto.MainApplication

private const val PREFERENCES_STORE = "preferences_store"

/**
 * extensions that expose a Context#dataStore property to make it easier and faster to access
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(PREFERENCES_STORE)

/**
 * get datastore value
 */
suspend fun <T> DataStore<Preferences>.get(
    key: Preferences.Key<T>,
    func: (T) -> Unit
) {
    // The data flow keeps emitting while the store is alive, so this call does not return on its
    // own, and func runs again for each change that holds a value.
    data
        .catch { exception ->
            // dataStore.data не обрабатывает IOExceptions
            // при чтении данных в том числе файлов
            if (exception is IOException) {
                exception.printStackTrace()
                // A read failure is turned into an empty set of preferences, so the key is missing
                // and func is not called. Any other exception reaches the caller.
                emit(emptyPreferences())
            } else {
                throw exception
            }
        }
        .map { preferences ->
            preferences[key]
        }
        .collect { value ->
            if (value != null) {
                func(value)
            }
        }
}

/**
 * Keeps the password of the uploaded PFX file.
 */
object DatastoreManager {
    private val PFX_PASSWORD = stringPreferencesKey("pfx_password")

    val readPfxPasswordValue: Flow<String>?
        get() = MainApplication.context?.get()?.dataStore?.data?.mapNotNull { it[PFX_PASSWORD] }

    suspend fun savePfxPasswordValue(password: String) {
        MainApplication.context?.get()?.dataStore?.edit { it[PFX_PASSWORD] = password }
    }
}
