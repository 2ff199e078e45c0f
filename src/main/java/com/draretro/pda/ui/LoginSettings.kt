/*
 * Compose screens for a store handheld: a login form and a settings tab. LoginScreen keeps its
 * form in remembered state seeded from Settings. It runs Api.login off the main thread and, on
 * success, writes the returned session fields into Settings before calling onLoggedIn.
 * SettingsScreen shows the saved session and lets the user save a scan mode, edit server and
 * scanner values, check for updates and view scan diagnostics. Several values are kept as
 * MutableState objects so those objects themselves can be handed to the listener and action
 * classes used on that screen.
 */
package com.draretro.pda.ui

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.draretro.pda.core.Api
import com.draretro.pda.core.AppUpdater
import com.draretro.pda.core.Settings
import com.draretro.pda.scan.ScanDiagnostics
import com.draretro.pda.scan.ScanInputHub
import com.draretro.pda.scan.ScanMode
import com.draretro.pda.scan.ScannerController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ===== 登录页 =====
@Composable
fun LoginScreen(onLoggedIn: () -> Unit) {
    // The scope belongs to this composition, so leaving the screen cancels a login that is still
    // in flight.
    val scope = rememberCoroutineScope()
    // Both fields are read from Settings only on first composition; later Settings changes are not
    // picked up while the screen stays composed.
    var server by remember { mutableStateOf(Settings.serverUrl) }
    var user by remember { mutableStateOf(Settings.lastLoginUser) }
    // The password is never prefilled and lives only in this composition's state.
    var pwd by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }
    var err by remember { mutableStateOf(false) }

    // isBlank also rejects whitespace-only input, so a user of "  " shows the error and sends no
    // request.
    fun login() {
        if (user.isBlank() || pwd.isBlank()) {
            msg = "请填账号和密码"; err = true; return
        }
        busy = true; msg = "登录中…"; err = false
        // The trimmed server address is saved before the request and stays saved even if the login
        // fails.
        Settings.serverUrl = server.trim()
        scope.launch {
            // Api.login yields an info/message pair on the IO dispatcher. The account is trimmed
            // but the password is sent exactly as typed.
            val (info, message) = withContext(Dispatchers.IO) { Api.login(user.trim(), pwd) }
            // busy is cleared on both outcomes, which re-enables the login button.
            busy = false
            if (info != null) {
                // All session fields are stored before onLoggedIn, so whatever the callback leads
                // to can already read them from Settings.
                Settings.token = info.token; Settings.userName = info.userName; Settings.role = info.role
                Settings.branchId = info.branchId; Settings.branchName = info.branchName
                // The account is remembered only after a successful login, and it is stored
                // trimmed, which is the value this screen prefills next time.
                Settings.merchantId = info.merchantId; Settings.lastLoginUser = user.trim()
                onLoggedIn()
            } else {
                // The failure text comes from Api unchanged.
                msg = message
                err = true
            }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(18.dp)
            .verticalScroll(rememberScrollState())
    ) {
        Spacer(Modifier.height(30.dp))
        Text("🏪 晨光便利 手持机", fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(
            "门店作业：扫码上架 · 改价 · 补图 · 盘点",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )
        Spacer(Modifier.height(20.dp))

        PdaInput(server, { server = it }, Modifier.fillMaxWidth(),
            label = "服务端", placeholder = "例如 192.168.1.10:3000")
        Spacer(Modifier.height(8.dp))
        PdaInput(user, { user = it }, Modifier.fillMaxWidth(),
            label = "门店账号", placeholder = "如 NY001 / 门店号")
        Spacer(Modifier.height(8.dp))
        PdaInput(pwd, { pwd = it }, Modifier.fillMaxWidth(),
            label = "密码", placeholder = "门店密码", password = true)
        Spacer(Modifier.height(16.dp))

        // Disabling the button while busy keeps a second login request from starting alongside the
        // first.
        BigButton("登 录", ::login, Modifier.fillMaxWidth(), enabled = !busy)
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 10.dp))
        MsgLine(msg, err)
        Spacer(Modifier.height(20.dp))

        Card(Modifier.fillMaxWidth()) {
            LoginFooter()
        }
    }
}

/** 登录页底部卡片：当前版本。 */
@Composable
fun LoginFooter() {
    Column(Modifier.padding(12.dp)) {
        Kv("版本", AppUpdater.currentVersion())
    }
}

// ===== 设置（Tab）=====
@Composable
fun SettingsScreen(onLoggedOut: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Only the dropdown, the server field and the message lines write these through local
    // delegates. The other values are changed only by the objects they are passed to, which is why
    // their delegates are read-only vals.
    val serverState = remember { mutableStateOf(Settings.serverUrl) }
    var server by serverState
    val modeState = remember { mutableStateOf(Settings.scanMode) }
    var mode by modeState
    // The numeric settings are held as text so the input fields can show and edit them directly.
    val dedupeState = remember { mutableStateOf(Settings.dedupeMs.toString()) }
    val dedupe by dedupeState
    val minLenState = remember { mutableStateOf(Settings.minCodeLen.toString()) }
    val minLen by minLenState
    val actionsState = remember { mutableStateOf(Settings.customActionsRaw) }
    val actions by actionsState
    val extrasState = remember { mutableStateOf(Settings.customExtrasRaw) }
    val extras by extrasState
    var expanded by remember { mutableStateOf(false) }
    var showAdvanced by remember { mutableStateOf(false) }
    val showDiagState = remember { mutableStateOf(false) }
    val showDiag by showDiagState
    val msgState = remember { mutableStateOf("") }
    var msg by msgState
    val errState = remember { mutableStateOf(false) }
    var err by errState
    // The cast gives null when the context is not an Activity, and CheckUpdateAction receives that
    // nullable value.
    val activity = LocalContext.current as? Activity

    Column(Modifier.fillMaxSize().padding(12.dp).verticalScroll(rememberScrollState())) {

        // 当前登录信息
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("当前门店", fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // An empty or blank branch name is shown as "未登录".
                    Text(if (Settings.branchName.isBlank()) "未登录" else Settings.branchName, fontSize = 14.sp)
                }
                Kv("账号", Settings.userName)
                Kv("角色", Settings.role)
                // This line shows the saved address, not the unsaved edits in the advanced server
                // field.
                Kv("服务端", Settings.serverUrl)
                Spacer(Modifier.height(6.dp))
                // Order matters here: the login and the unit picks (CommonUnitState) are cleared before the callback
                // navigates away.
                BigButton("退出登录",
                    { Settings.clearLogin(); CommonUnitState.clearAll(); onLoggedOut() },
                    Modifier.fillMaxWidth(), color = Color(0xFF8A5A00))
            }
        }

        // 扫码模式
        Card(Modifier.fillMaxWidth().padding(top = 10.dp)) {
            Column(Modifier.padding(12.dp)) {
                Text("扫码模式", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                Spacer(Modifier.height(8.dp))
                Box {
                    OutlinedButton(onClick = { expanded = !expanded }, Modifier.fillMaxWidth().heightIn(min = 44.dp)) {
                        // The stored mode goes through ScanMode.from before it is labelled, and
                        // the description below does the same.
                        val cur = ScanMode.from(mode)
                        Text(ScanMode.label(cur))
                    }
                    DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                        // Choosing an entry changes only the local mode; nothing reaches Settings
                        // until a save button is pressed.
                        ScanMode.ALL.forEach { k ->
                            DropdownMenuItem(
                                text = { Text(ScanMode.label(k)) },
                                onClick = { mode = k; expanded = false }
                            )
                        }
                    }
                }
                Text(ScanMode.description(ScanMode.from(mode)),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp)
                Spacer(Modifier.height(10.dp))
                BigButton("保存", {
                    // This button saves only the scan mode. Any unsaved advanced edits stay local,
                    // and the message also reports how many custom broadcast actions Settings
                    // currently yields.
                    Settings.scanMode = mode
                    msg = "已保存模式：${ScanMode.label(mode)}（广播 ${Settings.customActions().size} 个）"
                    err = false
                }, Modifier.fillMaxWidth())
            }
        }

        // 高级设置（折叠）：扫描失灵或换机型时再动
        Card(Modifier.fillMaxWidth().padding(top = 10.dp)) {
            Column(Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("高级设置", fontWeight = FontWeight.Bold, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    TextButton(onClick = { showAdvanced = !showAdvanced }) { Text(if (showAdvanced) "收起 ▲" else "展开 ▼", fontSize = 12.sp) }
                }
                Text("服务端地址 / 去重 / 最小码长 / 广播 action（扫码不灵或换机型时再动）",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp)
                // Collapsing only hides these fields; their remembered state survives, so edits
                // are still there when the section is reopened.
                if (showAdvanced) {
                    Spacer(Modifier.height(10.dp))
                    PdaInput(server, { server = it }, Modifier.fillMaxWidth(), "服务端", "例如 192.168.1.10:3000")
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.Top) {
                        // KeyboardType.Number only chooses the soft keyboard, so the text that
                        // arrives in dedupeState is not filtered here.
                        PdaInput(dedupe, DedupeChangeListener(dedupeState), Modifier.weight(1f), "去重(ms)", "800", keyboardType = KeyboardType.Number)
                        Spacer(Modifier.width(8.dp))
                        PdaInput(minLen, MinLenChangeListener(minLenState), Modifier.weight(1f), "最小码长", "4", keyboardType = KeyboardType.Number)
                    }
                    Spacer(Modifier.height(8.dp))
                    PdaInput(actions, ActionsChangeListener(actionsState), Modifier.fillMaxWidth(), "广播 action", "每行一个（选填）", height = 78.dp, fontSize = 12.5f, singleLine = false)
                    Spacer(Modifier.height(8.dp))
                    PdaInput(extras, ExtrasChangeListener(extrasState), Modifier.fillMaxWidth(), "extra key", "每行一个（选填）", height = 66.dp, fontSize = 12.5f, singleLine = false)
                    Spacer(Modifier.height(10.dp))
                    // The action receives modeState as well, so this save also takes whatever mode
                    // is currently picked in the dropdown above.
                    BigButton("保存并生效", SaveSettingsAction(serverState, modeState, dedupeState, minLenState,
                        actionsState, extrasState, msgState, errState), Modifier.fillMaxWidth())
                }
            }
        }

        // 检查更新
        Card(Modifier.fillMaxWidth().padding(top = 10.dp)) {
            Column(Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("版本与升级", fontWeight = FontWeight.Bold, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    Text(AppUpdater.currentVersion(), fontSize = 13.sp)
                }
                Spacer(Modifier.height(8.dp))
                // Results from the update check are reported through msgState into the shared
                // message line at the bottom.
                BigButton("检查更新", CheckUpdateAction(activity, scope, msgState), Modifier.fillMaxWidth(), color = Color(0xFF5B6472))
            }
        }

        // 扫码诊断：装机自检、扣扳机没反应时用
        Card(Modifier.fillMaxWidth().padding(top = 10.dp)) {
            Column(Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("扫码诊断", fontWeight = FontWeight.Bold, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    // The toggle action and the label object share showDiagState, so the button
                    // text follows the expanded state.
                    TextButton(onClick = ToggleDiagAction(showDiagState)) { with(DiagToggleLabel(showDiagState)) { invoke() } }
                }
                Text("装机自检、扣扳机没反应时用",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp)
                if (showDiag) {
                    // Both flows are collected only while this section is shown, and
                    // collectAsStateWithLifecycle pauses collection when the lifecycle drops below
                    // STARTED.
                    val events by ScanDiagnostics.events.collectAsStateWithLifecycle()
                    val lastChan by ScanInputHub.lastChannel.collectAsStateWithLifecycle()
                    Spacer(Modifier.height(8.dp))
                    Kv("最近通道", ScanInputHub.channelLabel(lastChan))
                    // The count is asked for using the current custom actions from Settings, not
                    // the unsaved text in the advanced fields.
                    Kv("已注册广播", "${ScannerController.registeredActionCount(Settings.customActions())} 条")
                    Text("事件 ${events.size} 条（最近 6 条）：", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    // ScanDiagnostics keeps the newest first, so these are the newest 6 (all of
                    // them with fewer), newest first.
                    events.take(6).forEach { e ->
                        Text("· [${e.source}] ${e.action ?: ""} ${e.code ?: "（未解析）"}", fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                    }
                    Spacer(Modifier.height(6.dp))
                    BigButton("清空事件", ClearDiagnosticsAction, Modifier.fillMaxWidth(), color = Color(0xFF5B6472))
                }
            }
        }

        // One message line serves the mode, advanced-save and update cards, so the newest message
        // replaces the earlier one.
        MsgLine(msg, err)
        Spacer(Modifier.height(24.dp))
    }
}
