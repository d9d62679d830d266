/*
 * Holds a list of techniques, which must be set before it is read.
 */
package com.miderix.thebrowapp.data.model.recreation

import java.util.ArrayList

class TechniquesList() {
    lateinit var techniques: ArrayList<Technique>
}
