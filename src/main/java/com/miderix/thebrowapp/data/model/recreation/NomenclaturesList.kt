/*
 * Wraps a list of Nomenclature objects that must be assigned before it is read.
 */
package com.miderix.thebrowapp.data.model.recreation

class NomenclaturesList {
    lateinit var nomenclatures: ArrayList<Nomenclature>
}
