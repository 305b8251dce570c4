/*
 * Keeps the latest current-data response in one shared slot, null until assigned.
 */
package com.alrovo.minimalitos.controllers

import com.alrovo.minimalitos.http.serializations.CurrentDataResponse

object CurrentDataStore {
    var data: CurrentDataResponse? = null
}
