/*
 * Row entries for GroupListAdapter: a heading text or one group.
 */
package com.bralerex.disp

import com.bralerex.disp.api.WebGroup

sealed class GroupListItem {
    data class SectionTitle(val title: String) : GroupListItem()
    data class Group(val group: WebGroup) : GroupListItem()
}
