/*
 * The publish-a-gathering screen: say one sentence (typed or spoken), let the intake turn it into a
 * checklist, fix what needs fixing, then save a draft or publish. All form state lives here and is
 * handed as MutableState holders to the step-one card, the receipt, the checklist and the bottom
 * buttons. A draftId above zero opens that draft for editing; its saves update the same draft.
 */
package com.telravel.app.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.speech.RecognizerIntent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.telravel.app.data.ApiClient
import com.telravel.app.data.ApiException
import com.telravel.app.data.DraftInput
import com.telravel.app.data.IntakeDraft
import com.telravel.app.data.Session
import com.telravel.app.data.SessionExpired
import com.telravel.app.data.VoiceInput
import com.telravel.app.data.VoiceMode
import com.telravel.app.data.humanize
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 开局页：一句话 → 清单 → 存草稿 / 发布。draftId > 0 时打开这份草稿接着改。
 * onOpenMine 打开「我发起的」；onPublished 在发布成功后收到局的 id。
 */
@Composable
fun PublishGatheringScreen(
    session: Session,
    draftId: Long,
    onBack: () -> Unit,
    onOpenMine: () -> Unit,
    onNeedLogin: () -> Unit,
    onPublished: (Long) -> Unit = {},
) {
    // Built once from the first session value and shared by every request on this screen,
    // including the helpers below that take it as a parameter.
    val api = remember { ApiClient(session) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Passed to the sentence card and to openImeVoice, which requests focus with it before showing
    // the keyboard.
    val focusRequester = remember { FocusRequester() }

    // —— 一句话与提示 ——
    val sentence = remember { mutableStateOf("") }
    // Text of the status line. tipOk decides its colour, and warn() sets it false for failures.
    val tip = remember { mutableStateOf("") }
    val tipOk = remember { mutableStateOf(false) }
    // Set true by edits. It is cleared only after a draft save succeeds, and saveDraft skips the
    // request when a draft exists and this is still false.
    val dirty = remember { mutableStateOf(false) }
    // True while parseSentence's request is running.
    val parsing = remember { mutableStateOf(false) }
    // The last intake result. When non-null it shows the receipt card and feeds guessed().
    val parsed = remember { mutableStateOf<IntakeDraft?>(null) }
    // 智能整理关掉时不显示「说一句」，直接填清单
    val intakeOn = remember { mutableStateOf(true) }

    // —— 清单字段 ——
    val title = remember { mutableStateOf("") }
    val city = remember { mutableStateOf("") }
    val location = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val category = remember { mutableStateOf("") }
    val people = remember { mutableStateOf("") }
    val date = remember { mutableStateOf("") }
    val time = remember { mutableStateOf("") }
    // Whether the checklist shows its editable fields. It is turned on by a successful parse, a
    // loaded draft, intake being off, or an ApiException on save or publish.
    val editing = remember { mutableStateOf(false) }
    val showDate = remember { mutableStateOf(false) }
    val showTime = remember { mutableStateOf(false) }

    // —— 存草稿 / 发布 ——
    val submitting = remember { mutableStateOf(false) }
    // 打开的草稿从一开始就有 id，之后的保存都改这一份
    val savedDraftId = remember { mutableStateOf(draftId) }
    // True from the start only when a draft is being opened, so the form never shows empty before
    // the draft arrives.
    val loading = remember { mutableStateOf(draftId > 0) }
    val loadError = remember { mutableStateOf("") }
    // A counter bumped by the load-error retry; it restarts the draft-load effect.
    val reload = remember { mutableStateOf(0) }

    // —— 语音输入 ——
    val voiceProbed = remember { mutableStateOf(false) }
    // IME until the probe below replaces it.
    val voiceMode = remember { mutableStateOf(VoiceMode.IME) }
    val voiceRecording = remember { mutableStateOf(false) }
    // Counted up by the effect below while recording is on.
    val voiceSeconds = remember { mutableStateOf(0) }
    val voiceTip = remember { mutableStateOf("") }
    // Bumped on each granted press. It restarts the seconds counter and lets endVoice's delayed
    // finish tell whether a newer press has begun.
    val voiceAttempt = remember { mutableStateOf(0) }
    // Set when the mic permission is denied, and cleared by the next granted press or by
    // openImeVoice.
    val voiceNeedSettings = remember { mutableStateOf(false) }
    val voicePartial = remember { mutableStateOf("") }
    // Created once with the first context. Its callbacks write only into the holders above.
    val voice = remember {
        VoiceInput(
            context,
            onPartial = { voicePartial.value = it },
            onFinal = { text ->
                // 识别结果写进上面的输入框
                voicePartial.value = ""
                PublishGatheringSentenceChange(sentence, tip, dirty)(text)
            },
            onError = { msg ->
                voiceRecording.value = false
                voicePartial.value = ""
                voiceTip.value = msg
            },
        )
    }
    // Keyed on the single VoiceInput. VoiceInputDisposer(voice) supplies the result that runs when
    // this screen leaves composition.
    DisposableEffect(voice) { VoiceInputDisposer(voice) }
    // 没有话筒权限时先申请；拒绝了就说明原因，并给出去设置页的入口
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        voiceNeedSettings.value = !granted
        // A grant asks for another press, because startVoice returned false for the press that
        // triggered the request and did not start listening.
        voiceTip.value = if (granted) {
            "话筒可以用了，再按住说一次"
        } else {
            "没有话筒权限就听不到你说话；可以直接打字，或者去设置里打开话筒权限"
        }
    }
    // 系统语音输入界面说完回来，把第一条结果写进输入框
    val voiceDialog = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        // Takes the first non-blank result, so ["", "b"] yields "b". A missing or all-blank list
        // gives null and shows the retry tip.
        val text = r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull { it.isNotBlank() }
        if (text == null) {
            voiceTip.value = "没听清，再说一次？"
        } else {
            PublishGatheringSentenceChange(sentence, tip, dirty)(text.trim())
        }
    }

    // System back goes through the same onBack callback the top bar is given.
    BackHandler { onBack() }

    // Probed once per screen.
    LaunchedEffect(Unit) {
        voiceMode.value = VoiceInput.detectMode(context)
        voiceProbed.value = true
    }
    // 录音时每秒加一；每次新按下都从 0 数起
    LaunchedEffect(voiceRecording.value, voiceAttempt.value) {
        voiceSeconds.value = 0
        // Reads voiceRecording each second. When recording stops, the key change restarts this
        // effect, which sets the count back to 0.
        while (voiceRecording.value) {
            delay(1000)
            voiceSeconds.value = voiceSeconds.value + 1
        }
    }
    // The switch is checked once per screen.
    LaunchedEffect(Unit) {
        val on = try {
            api.intakeEnabled()
        } catch (e: CancellationException) {
            throw e
        } catch (e: SessionExpired) {
            onNeedLogin()
            return@LaunchedEffect
        } catch (e: Exception) {
            // 查不到开关就照常显示「说一句」，整理时再报错
            true
        }
        // With intake off, the sentence card is hidden and the checklist opens straight away in
        // edit mode.
        if (!on) {
            intakeOn.value = false
            editing.value = true
        }
    }
    // 打开已有草稿：读出来填进清单
    LaunchedEffect(draftId, reload.value) {
        // A new gathering skips the load; loading already started as false for it.
        if (draftId <= 0) return@LaunchedEffect
        loading.value = true
        loadError.value = ""
        try {
            val g = api.gatheringDetail(draftId)
            title.value = g.title
            city.value = g.city
            location.value = g.location
            description.value = g.description
            category.value = g.category
            // A maximum of 0 or less leaves the people field empty. draftInput turns an empty
            // field back into 0.
            people.value = if (g.maxParticipants > 0) g.maxParticipants.toString() else ""
            // Split by startDate and startClock; a start time without a space leaves both fields
            // empty.
            date.value = startDate(g.startTime)
            time.value = startClock(g.startTime)
            editing.value = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: SessionExpired) {
            // Leaves loadError blank, so once loading clears the form shows with whatever it
            // holds.
            onNeedLogin()
        } catch (e: Exception) {
            loadError.value = humanize(e, "草稿没打开，请稍后再试")
        } finally {
            loading.value = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { DraftButtonLabel(draftId) },
                navigationIcon = { BackButtonContent(onBack) },
            )
        },
        bottomBar = {
            if (!loading.value && loadError.value.isBlank()) {
                // The bar appears only once the form body is showing. PublishGatheringContent
                // returns a composable that is invoked at once.
                PublishGatheringContent(
                    onOpenMine, tip, tipOk, scope, submitting, title, city, date, time, editing, api, onNeedLogin,
                    category, location, description, people, savedDraftId, dirty, onPublished,
                )()
            }
        },
    ) { pad ->
        when {
            loading.value -> Column(Modifier.padding(pad)) { LoadingBlock("草稿加载中…") }
            loadError.value.isNotBlank() -> Column(Modifier.padding(pad)) {
                // Bumps reload, which restarts the draft-load effect for the same draftId.
                ErrorBlock(loadError.value, onRetry = { reload.value = reload.value + 1 })
            }
            else -> Column(
                Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState())
                    .padding(horizontal = pagePad, vertical = Space.m),
                verticalArrangement = Arrangement.spacedBy(Space.m),
            ) {
                // The one-sentence card is shown only while intake is on.
                if (intakeOn.value) {
                    JbCard(padding = 0.dp) {
                        PublishGatheringCardContent(
                            focusRequester, keyboard, sentence, tip, dirty,
                            voiceProbed, voiceMode, voiceRecording, voiceSeconds, micPermission, voice, context,
                            voiceTip, voiceAttempt, voiceNeedSettings, voicePartial, scope, voiceDialog,
                            parsing, api, onNeedLogin, parsed, title, city, location, description, category,
                            people, date, time, editing, tipOk,
                        )
                    }
                }
                if (parsed.value != null) {
                    // 只列出解析时缺、现在仍空着的必填项
                    val missing = parsed.value!!.missingFields.filter {
                        when (it) {
                            "时间" -> date.value.isBlank() || time.value.isBlank()
                            "地点" -> location.value.isBlank()
                            "城市" -> city.value.isBlank()
                            else -> true
                        }
                    }
                    JbCard(padding = 0.dp) {
                        PublishGatheringReceiptContent(missing, editing, title, date, time, parsed, location, city, people)()
                    }
                }
                JbCard {
                    Checklist(editing, title, city, location, description, category, people, date, time, tip, dirty, showDate, showTime)
                }
            }
        }
    }

    if (showDate.value) {
        val state = rememberDatePickerState(
            initialSelectedDateMillis = runCatching {
                // DatePicker state works in UTC milliseconds, so the stored yyyy-MM-dd date is
                // taken at UTC midnight. A blank or unparsable date gives null, and no day is
                // preselected.
                LocalDate.parse(date.value).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
            }.getOrNull(),
        )
        DatePickerDialog(
            onDismissRequest = DismissDatePickerAction(showDate),
            confirmButton = { TextButton(onClick = DatePickerConfirmAction(state, date, dirty, showDate)) { Text("确定") } },
            dismissButton = { TextButton(onClick = DismissDatePickerAction(showDate)) { Text("取消") } },
        ) {
            DatePicker(state)
        }
    }
    if (showTime.value) {
        // 没填过时间就从晚上 7 点开始选
        val state = rememberTimePickerState(
            initialHour = time.value.substringBefore(":").toIntOrNull() ?: 19,
            initialMinute = time.value.substringAfter(":", "").toIntOrNull() ?: 0,
            is24Hour = true,
        )
        AlertDialog(
            onDismissRequest = DismissTimePickerAction(showTime),
            confirmButton = { TextButton(onClick = TimePickerConfirmAction(state, time, dirty, showTime)) { Text("确定") } },
            dismissButton = { TextButton(onClick = DismissTimePickerAction(showTime)) { Text("取消") } },
            text = { TimePicker(state) },
        )
    }
}

/** 清单：标题、类型、城市、日期时间、地点、人数、说明；点「改一下」展开逐项改 */
@Composable
private fun Checklist(
    editing: MutableState<Boolean>,
    title: MutableState<String>,
    city: MutableState<String>,
    location: MutableState<String>,
    description: MutableState<String>,
    category: MutableState<String>,
    people: MutableState<String>,
    date: MutableState<String>,
    time: MutableState<String>,
    tip: MutableState<String>,
    dirty: MutableState<Boolean>,
    showDate: MutableState<Boolean>,
    showTime: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("清单", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            // Toggles editing; when collapsed, only this header row shows.
            TextButton(onClick = ToggleEditingAction(editing)) { with(EditingLabel(editing)) { Label() } }
        }
        if (editing.value) {
            OutlinedTextField(
                value = title.value,
                onValueChange = TitleChangeHandler(title, tip, dirty),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("标题") },
                singleLine = true,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                // The category is stored as a code, and a pill is selected when the code matches
                // exactly; any other value selects neither.
                JbPill("吃饭", category.value == "MEAL", SetMealCategory(category, dirty))
                JbPill("看电影", category.value == "MOVIE", SetMovieCategory(category, dirty))
            }
            OutlinedTextField(
                value = city.value,
                onValueChange = CityChangeHandler(city, tip, dirty),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("城市") },
                singleLine = true,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(Space.s)) {
                OutlinedButton(onClick = ShowDateHandler(showDate), modifier = Modifier.weight(1f)) {
                    Text(date.value.ifBlank { "选日期" })
                }
                OutlinedButton(onClick = ShowTimeHandler(showTime), modifier = Modifier.weight(1f)) {
                    Text(time.value.ifBlank { "选时间" })
                }
            }
            OutlinedTextField(
                value = location.value,
                onValueChange = LocationChangeHandler(location, dirty),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("地点") },
                singleLine = true,
            )
            // The number keyboard only shapes input. draftInput still turns non-numeric text into
            // 0.
            OutlinedTextField(
                value = people.value,
                onValueChange = PeopleChangeHandler(people, dirty),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("人数") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            OutlinedTextField(
                value = description.value,
                onValueChange = SetDescription(description, dirty),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("说明") },
                minLines = 2,
                maxLines = 5,
            )
        }
    }
}

/**
 * Shared button labels, kept as values so the same lambda instance is reused.
 */
internal val publishGatheringSaveDraftLabel: @Composable RowScope.() -> Unit = { Text("存草稿") }

internal val publishGatheringOpenMineLabel: @Composable RowScope.() -> Unit = { Text("去「我发起的」看看") }

/** 清单里的一行：字段名、值；替用户猜的值标「猜的」 */
@Composable
internal fun ReceiptRow(label: String, value: String, guessed: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            label, Modifier.width(48.dp),
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(value, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // The tag depends on guessed(), which matches on substrings of the intake assumptions.
        if (guessed) Text("猜的", color = Warm, style = MaterialTheme.typography.labelSmall)
    }
}

/** 解析时替用户做的假设里提到了这个字段，就算是猜的 */
internal fun guessed(parsed: MutableState<IntakeDraft?>, label: String): Boolean =
    parsed.value?.assumptions.orEmpty().any { it.contains(label) }

/** 标题、城市、日期、时间都填了才能发布 */
internal fun formReady(
    title: MutableState<String>,
    city: MutableState<String>,
    date: MutableState<String>,
    time: MutableState<String>,
): Boolean = title.value.isNotBlank() && city.value.isNotBlank() && date.value.isNotBlank() && time.value.isNotBlank()

/** 把一句提醒显示成错误色 */
internal fun warn(tip: MutableState<String>, tipOk: MutableState<Boolean>, message: String) {
    // tipOk is set first, so the new message never shows in the success colour.
    tipOk.value = false
    tip.value = message
}

/**
 * Snapshots the current field values into one DraftInput. A blank or non-numeric people value
 * becomes 0.
 */
private fun draftInput(
    title: MutableState<String>,
    city: MutableState<String>,
    category: MutableState<String>,
    location: MutableState<String>,
    description: MutableState<String>,
    date: MutableState<String>,
    time: MutableState<String>,
    people: MutableState<String>,
) = DraftInput(
    title.value, city.value, category.value, location.value, description.value,
    date.value, time.value, people.value.toIntOrNull() ?: 0,
)

// "yyyy-MM-dd HH:mm:ss" → "yyyy-MM-dd" / "HH:mm"；没有时间就都是空串
private fun startDate(startTime: String) = startTime.trim().substringBefore(" ", "")

/**
 * Keeps "HH:mm" from "HH:mm:ss" by taking five characters; without a space the result is "".
 */
private fun startClock(startTime: String) = startTime.trim().substringAfter(" ", "").take(5)

/** 存草稿：第一次新建，之后改同一份；存过且没再改就不重复发 */
internal fun saveDraft(
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    title: MutableState<String>,
    city: MutableState<String>,
    date: MutableState<String>,
    time: MutableState<String>,
    editing: MutableState<Boolean>,
    tip: MutableState<String>,
    tipOk: MutableState<Boolean>,
    api: ApiClient,
    onNeedLogin: () -> Unit,
    category: MutableState<String>,
    location: MutableState<String>,
    description: MutableState<String>,
    people: MutableState<String>,
    savedDraftId: MutableState<Long>,
    dirty: MutableState<Boolean>,
) {
    // Already saved with no edits since: no request is sent and the tip confirms the earlier save.
    if (savedDraftId.value > 0 && !dirty.value) {
        tipOk.value = true
        tip.value = "草稿已经存好了"
        return
    }
    // submitting is set inside the coroutine, so it is cleared in finally on every path.
    scope.launch {
        submitting.value = true
        tip.value = ""
        try {
            storeDraft(api, savedDraftId, draftInput(title, city, category, location, description, date, time, people))
            // Cleared only on success; after a failure dirty stays true, so the next tap sends the
            // request again.
            dirty.value = false
            tipOk.value = true
            tip.value = "草稿存好了，随时可以回来接着改"
        } catch (e: CancellationException) {
            throw e
        } catch (e: SessionExpired) {
            onNeedLogin()
        } catch (e: Exception) {
            // 服务端不收这份内容时展开清单，方便改
            if (e is ApiException) editing.value = true
            warn(tip, tipOk, humanize(e, "草稿没存上，请稍后再试"))
        } finally {
            submitting.value = false
        }
    }
}

/** 第一次新建草稿并记下 id，之后改同一份 */
private suspend fun storeDraft(api: ApiClient, savedDraftId: MutableState<Long>, input: DraftInput) {
    // The create branch writes the new id into savedDraftId, so later saves and publish reuse it.
    // If createDraft throws, the id stays as it was.
    if (savedDraftId.value > 0) api.updateDraft(savedDraftId.value, input) else savedDraftId.value = api.createDraft(input)
}

/** 发布：先存（新建或改同一份草稿），再上架 */
internal fun submit(
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    title: MutableState<String>,
    city: MutableState<String>,
    date: MutableState<String>,
    time: MutableState<String>,
    editing: MutableState<Boolean>,
    tip: MutableState<String>,
    tipOk: MutableState<Boolean>,
    api: ApiClient,
    onPublished: (Long) -> Unit,
    onNeedLogin: () -> Unit,
    category: MutableState<String>,
    location: MutableState<String>,
    description: MutableState<String>,
    people: MutableState<String>,
    savedDraftId: MutableState<Long>,
) {
    // Does not check dirty: it always stores the current fields before publishing. If the store
    // succeeds but the publish fails, the id is kept, so a retry updates the same draft instead of
    // creating a second one.
    scope.launch {
        submitting.value = true
        tip.value = ""
        try {
            storeDraft(api, savedDraftId, draftInput(title, city, category, location, description, date, time, people))
            // Uses the id that storeDraft has just set or kept.
            api.publishGathering(savedDraftId.value)
            tipOk.value = true
            tip.value = "发布好了，大家现在能看到这场局了"
            // Called after the success tip is set, with the same id that was published.
            onPublished(savedDraftId.value)
        } catch (e: CancellationException) {
            throw e
        } catch (e: SessionExpired) {
            onNeedLogin()
        } catch (e: Exception) {
            // 比如时间已经过了：展开清单让用户改
            if (e is ApiException) editing.value = true
            warn(tip, tipOk, humanize(e, "发布失败，稍后再试"))
        } finally {
            submitting.value = false
        }
    }
}

/** 把一句话交给智能整理，结果预填进清单 */
internal fun parseSentence(
    scope: CoroutineScope,
    sentence: MutableState<String>,
    parsing: MutableState<Boolean>,
    tip: MutableState<String>,
    api: ApiClient,
    onNeedLogin: () -> Unit,
    parsed: MutableState<IntakeDraft?>,
    title: MutableState<String>,
    city: MutableState<String>,
    location: MutableState<String>,
    description: MutableState<String>,
    category: MutableState<String>,
    people: MutableState<String>,
    date: MutableState<String>,
    time: MutableState<String>,
    editing: MutableState<Boolean>,
    tipOk: MutableState<Boolean>,
) {
    scope.launch {
        // parsing is set before the request and cleared in finally. The spinner and
        // disabled state therefore cover success, failure and cancellation alike.
        parsing.value = true
        tip.value = ""
        try {
            // Only the trimmed sentence is sent. On success the draft is stored, and
            // each of its fields overwrites the matching form state, replacing
            // anything entered there before. Editing is then switched on to show the
            // checklist.
            val d = api.parseIntake(sentence.value.trim())
            parsed.value = d
            // 用解析结果预填清单，进确认步骤
            title.value = d.title
            city.value = d.city
            location.value = d.location
            description.value = d.description
            category.value = d.category
            people.value = if (d.maxParticipants > 0) d.maxParticipants.toString() else ""
            // Uses the same split as the draft load, so parsed and loaded times fill the fields
            // alike.
            date.value = startDate(d.startTime)
            time.value = startClock(d.startTime)
            editing.value = true
            tipOk.value = true
            tip.value = "补全好了，看一下下面的清单"
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine really stops instead of being
            // reported as a parse failure. Finally still clears parsing.
            throw e
        } catch (e: Exception) {
            tipOk.value = false
            // Auth failures hand control to onNeedLogin without setting a tip. Any
            // other exception shows its message, or a generic retry message. tipOk ends
            // up false in both cases.
            if (e is SessionExpired) {
                onNeedLogin()
            } else {
                tip.value = humanize(e, "没能补全，请稍后再试")
            }
        } finally {
            parsing.value = false
        }
    }
}

/**
 * 按下话筒：有话筒权限才开始听，返回是否真的开始了；没权限就先申请，这一按不算。
 * 识别服务起不来时重新探测一次档位，入口随之换成系统界面或输入法。
 */
internal fun startVoice(
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    voice: VoiceInput,
    voiceMode: MutableState<VoiceMode>,
    voiceContext: Context,
    voiceTip: MutableState<String>,
    voiceAttempt: MutableState<Int>,
    voiceNeedSettings: MutableState<Boolean>,
    voicePartial: MutableState<String>,
    voiceRecording: MutableState<Boolean>,
): Boolean {
    // Checked on every press, so a permission revoked in settings is caught before listening
    // starts.
    val micGranted = ContextCompat.checkSelfPermission(
        voiceContext, Manifest.permission.RECORD_AUDIO,
    ) == PackageManager.PERMISSION_GRANTED
    if (!micGranted) {
        // 先申请话筒权限，拿到后再按住说
        micPermission.launch(Manifest.permission.RECORD_AUDIO)
        return false
    }
    // Each granted press bumps voiceAttempt and resets the tip, the settings flag and the
    // partial text. Leftovers from the last attempt are therefore gone before recording shows
    // as active and listening begins.
    voiceAttempt.value = voiceAttempt.value + 1
    voiceTip.value = ""
    voiceNeedSettings.value = false
    voicePartial.value = ""
    // Set before start so the UI and the seconds counter react at once. It is reset below if the
    // engine does not start.
    voiceRecording.value = true
    val started = voice.start()
    if (!started) {
        voiceRecording.value = false
        voiceMode.value = VoiceInput.detectMode(voiceContext)
    }
    return started
}

/**
 * 松开话筒。上滑后松开（cancelled）丢掉这次识别；正常松开就收尾，结果经 VoiceInput 的回调写进输入框。
 */
internal fun endVoice(
    voice: VoiceInput,
    scope: CoroutineScope,
    voiceRecording: MutableState<Boolean>,
    voicePartial: MutableState<String>,
    voiceTip: MutableState<String>,
    voiceAttempt: MutableState<Int>,
    cancelled: Boolean,
) {
    // Recording is marked false at once, so the UI leaves the live state while the engine
    // finishes.
    voiceRecording.value = false
    if (cancelled) {
        // Discards this attempt; the partial text is cleared so nothing from it stays visible.
        voice.cancel()
        voicePartial.value = ""
        voiceTip.value = "已取消，这次说的不算"
        return
    }
    // Snapshot of the attempt number, compared again after the delay.
    val attempt = voiceAttempt.value
    scope.launch {
        // 松手后留一点尾音再收，免得最后一个字被截掉；这期间又按下了就不去收新的一次
        delay(300)
        if (voiceAttempt.value == attempt) voice.finish()
    }
}

/** 系统语音输入界面的 Intent */
internal fun voiceDialogIntent(): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
    // The free-form language model suits a whole spoken sentence rather than short commands. The
    // prompt gives the system panel an example phrase to show.
    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
    // The prompt text is shown by the system panel while it listens.
    putExtra(RecognizerIntent.EXTRA_PROMPT, "说一句，比如\u201C周六晚上 7 点在杭州桥西吃串\u201D")
}

/** 没有识别服务：聚焦输入框、弹出键盘，用输入法自带的话筒键 */
internal fun openImeVoice(
    keyboard: SoftwareKeyboardController?,
    focusRequester: FocusRequester,
    voiceTip: MutableState<String>,
    voiceNeedSettings: MutableState<Boolean>,
) {
    // Focus comes first so the keyboard opens on the sentence field.
    focusRequester.requestFocus()
    keyboard?.show()
    voiceNeedSettings.value = false
    voiceTip.value = "点一下键盘上的话筒键说话，说完点采用。"
}

/** 语音入口行：话筒图标 + 标题 + 一行说明，整行可点 */
@Composable
internal fun VoiceEntryRow(title: String, subtitle: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(radiusBlock))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick)
            .padding(horizontal = Space.m, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Mic, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Column(Modifier.padding(start = Space.s)) {
            Text(title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline)
        }
    }
}

/** 按住说话的话筒条：按下开始，松开结束，按住上滑再松开取消 */
@Composable
internal fun HoldToTalkButton(
    recording: Boolean,
    seconds: Int,
    onHoldStart: () -> Boolean,
    onHoldEnd: (Boolean) -> Unit,
) {
    // Upward drag distance that turns a release into a cancel, converted to pixels for the gesture
    // code.
    val cancelPx = with(LocalDensity.current) { 64.dp.toPx() }
    // The pointer loop is started once; it always calls the latest callbacks.
    val start by rememberUpdatedState(onHoldStart)
    val end by rememberUpdatedState(onHoldEnd)
    // Icon and label share one colour that flips with recording.
    val fg = if (recording) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        Modifier.fillMaxWidth().height(52.dp)
            .clip(RoundedCornerShape(radiusBlock))
            .background(if (recording) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant)
            .pointerInput(cancelPx) {
                // awaitEachGesture handles one press at a time and loops for the next; onRelease
                // passes holdToTalkGesture's result straight to end.
                awaitEachGesture { holdToTalkGesture(onStart = { start() }, cancelPx = cancelPx, onRelease = { end(it) }) }
            },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Mic, contentDescription = null, tint = fg)
        Text(
            if (recording) "松开结束（$seconds 秒）" else "按住 说话",
            Modifier.padding(start = Space.xs),
            color = fg,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
