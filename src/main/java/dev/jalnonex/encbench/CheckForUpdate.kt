/*
 * Runs the update check and returns null instead of throwing if the check fails.
 */
package dev.jalnonex.encbench

import android.app.Application

internal suspend fun checkForUpdate(app: Application): UpdateCheck.Update? = runCatching { UpdateCheck.check(app) }.getOrNull()
