package com.zalrobex.utils.init.repository.config

import android.content.Context

/**
 * Reads the values that the embedding app defines as resources, by name; a name the app lacks
 * throws Resources.NotFoundException.
 */
internal class BuildSdkConfigRepository {

    fun getStringResource(context: Context, name: String): String =
            context.resources.getString(getIdentifier(context, name, "string"))

    fun getBoolResource(context: Context, name: String): Boolean =
            context.resources.getBoolean(getIdentifier(context, name, "bool"))

    /**
     * Looked up in the context's package, so a context reporting another package name finds
     * nothing.
     */
    private fun getIdentifier(context: Context, name: String, type: String): Int =
            context.resources.getIdentifier(name, type, context.packageName)
}
