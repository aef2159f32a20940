/*
 * Lets a DOM NodeList be used as a read-only Kotlin List, through asList(), by reading items
 * through item().
 */
package com.example.ctrl891.controller

import org.w3c.dom.Node
import org.w3c.dom.NodeList
import java.util.RandomAccess
import kotlin.collections.AbstractList

// Read-only List view over a DOM NodeList
class NodeListWrapper(private val list: NodeList) : AbstractList<Node>(), RandomAccess {
    /**
     * Size is read once at construction, so later changes to a live NodeList are not reflected in
     * it.
     */
    override val size: Int = list.length

    override operator fun get(index: Int): Node {
        return list.item(index);
    }
}

fun NodeList.asList(): List<Node> = NodeListWrapper(this)
