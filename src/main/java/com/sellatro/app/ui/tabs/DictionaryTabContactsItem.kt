/*
 * Renders a card in a lazy list that lets the user bring names from the device address book into
 * the dictionary. The class holds the caller's state and handles. Its invoke extension reads data
 * to show how many names are stored and sets confirmClearNames when the user asks to clear them.
 * The button checks the contacts permission and then either imports through importContacts or asks
 * for access through askContacts.
 */
package com.sellatro.app.ui.tabs

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.sellatro.app.store.DictData
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace
import kotlinx.coroutines.CoroutineScope

/**
 * Every mutable input is a MutableState owned by the caller, so writes made here are seen by any
 * other code that reads the same state.
 */
internal class DictionaryTabContactsItem(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val askContacts: ManagedActivityResultLauncher<String, Boolean>,
    private val data: MutableState<DictData>,
    private val confirmClearNames: MutableState<Boolean>,
    private val toast: MutableState<String>,
) {
    /**
     * Declared as a LazyItemScope extension, so it can only be called from inside a lazy list item
     * block, for example with(contactsItem) { invoke() }.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = DSSpace.page)
                .padding(top = 16.dp)
                .clip(RoundedCornerShape(DS.cardRadius))
                .background(DS.cardBG)
                .padding(DSSpace.lg),
            verticalArrangement = Arrangement.spacedBy(DSSpace.sm)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppleLabel("从通讯录导入", fontSize = DSFont.row, fontWeight = FontWeight.SemiBold, color = DS.label)
                // The count is read from data on each recomposition, so 37 names shows "  37/100".
                // The 100 is only displayed text, and this code applies no limit.
                AppleLabel("  ${data.value.contacts.size}/100", color = DS.secondaryLabel, fontSize = DSFont.caption, modifier = Modifier.weight(1f))
                if (data.value.contacts.isNotEmpty()) {
                    // The link is hidden while the list is empty. It only raises confirmClearNames
                    // and removes no names itself.
                    AppleLabel("清空", color = DS.danger, fontSize = DSFont.caption, modifier = Modifier.clickable { confirmClearNames.value = true })
                }
            }
            AppleLabel("点击后申请通讯录权限，导入符合条件的中文姓名。人名仅在本机纠正同音字，不上传服务器、不同步到云端；可逐条删除。",
                color = DS.secondaryLabel, fontSize = DSFont.caption)
            Box(
                Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(22.dp)).background(DS.action)
                    .clickable {
                        // Import right away if contacts access is already granted, otherwise ask for it first
                        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                            importContacts(scope, ctx, data, toast)
                        } else {
                            // Nothing is imported on this tap when access is missing. What follows
                            // a grant depends on the result callback that the caller gave to
                            // askContacts.
                            askContacts.launch(Manifest.permission.READ_CONTACTS)
                        }
                    },
                contentAlignment = Alignment.Center
            ) { AppleLabel("从通讯录导入", fontSize = DSFont.row, color = DS.pageBG) }
        }
    }
}
