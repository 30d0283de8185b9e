/*
 * Qualifier selecting the encrypted SharedPreferences binding over the default one.
 */
package io.prirolor.dynamic.di

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class Encrypted
