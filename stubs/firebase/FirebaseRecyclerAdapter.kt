// Stand-in for FirebaseUI's database adapter (com.firebase.ui.database, 2.x form), which no
// registry here serves: lists a reference's children in key order, creates each holder from the
// layout and hands the child's model to populateViewHolder.
package com.firebase.ui.database

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

abstract class FirebaseRecyclerAdapter<T, VH : RecyclerView.ViewHolder>(
    private val modelClass: Class<T>,
    private val modelLayout: Int,
    private val viewHolderClass: Class<VH>,
    ref: Query?
) : RecyclerView.Adapter<VH>() {
    private var snapshots = listOf<DataSnapshot>()

    init {
        ref!!.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                snapshots = snapshot.children
                notifyDataSetChanged()
            }

            override fun onCancelled(error: DatabaseError) {}
        })
    }

    override fun getItemCount() = snapshots.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = viewHolderClass
        .getConstructor(View::class.java)
        .newInstance(LayoutInflater.from(parent.context).inflate(modelLayout, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) =
        populateViewHolder(holder, snapshots[position].getValue(modelClass)!!, position)

    protected abstract fun populateViewHolder(viewHolder: VH, model: T, position: Int)
}
