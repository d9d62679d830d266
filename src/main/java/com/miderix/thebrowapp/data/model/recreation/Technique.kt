/*
 * A technique, given as step entries plus the ids of the products it uses.
 */
package com.miderix.thebrowapp.data.model.recreation

import java.util.ArrayList

class Technique() {
    lateinit var id: String
    lateinit var techniqueSteps: ArrayList<TechniqueStep>
    lateinit var techniqueProductIds: ArrayList<Int>
}
