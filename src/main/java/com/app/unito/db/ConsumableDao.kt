package com.app.unito.db

import com.app.unito.model.ConsumableModel

/**
 * The all-consumables query is split by kind, one call for CO and one for filters.
 */
interface ConsumableDao {
    fun getAllCOConsumables(): List<ConsumableModel>

    fun getAllFilterConsumables(): List<ConsumableModel>

    fun insert(consumable: ConsumableModel)
}
