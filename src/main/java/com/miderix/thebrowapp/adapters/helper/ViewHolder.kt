/*
 * Bare RecyclerView holder over a root view, adding no fields or binding logic.
 */
package com.miderix.thebrowapp.adapters.helper

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class ViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView)
