/*
 * Each call makes a new Store over that context's preferences file.
 */
package com.taltero.store

import android.content.Context

fun provideStore(context: Context) = Store(context)
