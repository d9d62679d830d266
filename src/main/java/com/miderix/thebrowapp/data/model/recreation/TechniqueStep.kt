/*
 * Links one step id to the ids of its substeps.
 */
package com.miderix.thebrowapp.data.model.recreation

import java.util.ArrayList

class TechniqueStep() {
    var stepId: Int = 0
    lateinit var substepIds: ArrayList<Int>
}
