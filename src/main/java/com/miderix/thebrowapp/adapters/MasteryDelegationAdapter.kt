/*
 * Shared base for adapters of Mastery subtypes: it keeps the click listener and passes the diff
 * callback to AsyncListDifferDelegationAdapter.
 */
package com.miderix.thebrowapp.adapters

import androidx.recyclerview.widget.DiffUtil
import com.miderix.thebrowapp.data.model.Mastery
import com.hannesdorfmann.adapterdelegates4.AsyncListDifferDelegationAdapter

abstract class MasteryDelegationAdapter<T : Mastery>(
    val clickListener: (T) -> Unit,
    callback: DiffUtil.ItemCallback<T>
) : AsyncListDifferDelegationAdapter<T>(callback)
