package com.syvonix.mop.plugins.maps.cluster.manager

import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin

/**
 * Grid clustering: the world, 256 units wide at zoom 0 and doubling per level, is cut into square
 * cells of gridSize units; the items in one cell form one cluster.
 */
class GridAlgorithm<T : MyClusterItem> {
    private val itemSet = LinkedHashSet<T>()
    private var gridSize = DEFAULT_GRID_SIZE

    val items: Collection<T>
        get() = itemSet

    fun addItems(items: Collection<T>) {
        itemSet.addAll(items)
    }

    fun removeItem(item: T) {
        itemSet.remove(item)
    }

    fun clearItems() {
        itemSet.clear()
    }

    fun setGridSize(gridSize: Int) {
        // A size under one unit would make a cell per point; it keeps the previous size.
        if (gridSize > 0) {
            this.gridSize = gridSize
        }
    }

    fun getClusters(zoom: Float): List<Cluster<T>> {
        val cells = 256.0 * 2.0.pow(zoom.toDouble()) / gridSize
        val grid = LinkedHashMap<Pair<Long, Long>, MutableList<T>>()
        itemSet.forEach {
            val key = Pair(floor(x(it.position) * cells).toLong(), floor(y(it.position) * cells).toLong())
            grid.getOrPut(key) { mutableListOf() }.add(it)
        }
        return grid.values.map { members ->
            Cluster(
                LatLng(members.sumOf { it.position.latitude } / members.size, members.sumOf { it.position.longitude } / members.size),
                members
            )
        }
    }

    private fun x(p: LatLng) = (p.longitude + 180) / 360

    private fun y(p: LatLng): Double {
        val s = sin(Math.toRadians(p.latitude.coerceIn(-85.05, 85.05)))
        return 0.5 - ln((1 + s) / (1 - s)) / (4 * PI)
    }

    companion object {
        const val DEFAULT_GRID_SIZE = 60
    }
}
