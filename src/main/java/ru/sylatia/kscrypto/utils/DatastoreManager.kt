package ru.sylatia.kscrypto.utils

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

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
