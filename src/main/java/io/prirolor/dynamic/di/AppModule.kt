/*
 * Hilt module for the singleton component that supplies one instance each of the default and
 * encrypted SharedPreferences, AppSettings, StorageUtil, DynamicProcessor and SdkManager, all
 * built from the application context. AppSettings is backed by the Encrypted preferences, not the
 * default ones. If opening the encrypted preferences throws, the error is reported to Crashlytics,
 * the app's user data is erased and creation is tried once more; a second failure escapes the
 * provider.
 */
package io.prirolor.dynamic.di

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.preference.PreferenceManager
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import io.prirolor.dynamic.model.AppSettings
import io.prirolor.dynamic.pfc.manager.SdkManager
import io.prirolor.dynamic.utils.StorageUtil
import javax.inject.Singleton
import photos.eyeq.dynamic.DynamicProcessor

@Module
@InstallIn(SingletonComponent::class)
class AppModule {

    @Provides
    @Singleton
    fun provideSharedPreferences(@ApplicationContext context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }

    @Provides
    @Singleton
    fun provideAppSettings(@Encrypted sharedPrefer: SharedPreferences): AppSettings =
        AppSettings(sharedPrefer)

    @Provides
    @Singleton
    fun provideStorageUtil(@ApplicationContext context: Context): StorageUtil =
        StorageUtil(context)

    @Provides
    @Singleton
    fun provideDynamicProcessor(@ApplicationContext context: Context): DynamicProcessor {
        return DynamicProcessor(context)
    }

    @Provides
    @Singleton
    fun providePfcManager(@ApplicationContext context: Context): SdkManager {
        return SdkManager(context)
    }

    @Provides
    @Singleton
    @Encrypted
    fun provideEncryptedSharedPreferences(@ApplicationContext context: Context): SharedPreferences {
        try {
            return createEncryptedPreferences(context)
        } catch (e: Exception) {
            Firebase.crashlytics.recordException(e)
            // Erasing the app's private data lets the retry start without the previously stored
            // preference file.
            clearUserData(context)
            // create again after clearing the user data
            return createEncryptedPreferences(context)
        }
    }

    /**
     * The key alias and file name are fixed, so every call opens the same file; preference names
     * are encrypted deterministically with AES-256-SIV so they can still be looked up, while
     * values use AES-256-GCM.
     */
    private fun createEncryptedPreferences(context: Context): SharedPreferences {
        Log.i("AppModule", "createEncryptedPreferences: ")
        val masterKey = MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        return EncryptedSharedPreferences.create(
            context,
            "SUBSCRIPTION_KEY_PREFERENCES",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    private fun clearUserData(context: Context) {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        am.clearApplicationUserData()
    }
}
