package ru.elnoro.novokom

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.huawei.hms.api.HuaweiApiAvailability
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.elnoro.adapters.TodosAdapter
import ru.elnoro.message.CustomMessage
import ru.elnoro.message.PermissionsNeededMessage
import ru.elnoro.novokom.LogInActivity.Companion.cookies
import ru.elnoro.novokom.LogInActivity.Companion.isGmsAvailable
import ru.elnoro.novokom.LogInActivity.Companion.processServerResponseHeader
import ru.elnoro.novokom.LogInActivity.Companion.setStatusBarColorFromAttr
import ru.elnoro.novokom.LogInActivity.Companion.userFullName
import ru.elnoro.novokom.LogInActivity.Companion.userLogin
import ru.elnoro.novokom.LogInActivity.ServerResponseHeader
import ru.elnoro.novokom.databinding.FragmentTodosBinding
import ru.elnoro.permissions.Permissions

class TodosFragment : Fragment() {
    private var fragmentBinding: FragmentTodosBinding? = null
    /**
     * Throws a NullPointerException if read before onCreateView or after onDestroyView, because
     * fragmentBinding is null then.
     */
    internal val binding: FragmentTodosBinding get() = fragmentBinding!!
    private lateinit var parentActivity: MainActivity
    private lateinit var broadcastReceiver: BroadcastReceiver
    private var userName: MatchResult? = null
    internal var newVersionChecked = false
    private var todosAdapter: TodosAdapter? = null
    /**
     * The scope below is built on this job, so cancelling the job cancels every coroutine launched
     * in workDurationJobScope. onPause and bStopWorkClick null both fields, and startWork
     * recreates them.
     */
    private var workDurationJob: CompletableJob? = null
    private var workDurationJobScope: CoroutineScope? = null
    internal val todoItems = ArrayList<TodosAdapter.TodoItem>()
    /**
     * Draws the divider drawable across the full width just below each attached child view.
     */
    private class RecyclerViewItemDecoration(context: Context, resourceId: Int)
        : RecyclerView.ItemDecoration() {
        // Throws at construction if the drawable resource cannot be loaded.
        private val divider = ContextCompat.getDrawable(context, resourceId)!!

        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            super.onDraw(canvas, parent, state)
            val left = 0
            val right = parent.width

            for (i in 0 until parent.childCount) {
                // Skips the last attached child. For example, with 5 children on screen only 4
                // dividers are drawn, so none sits below the bottom row.
                if (i < parent.childCount - 1) {
                    val child = parent.getChildAt(i)
                    val params = child.layoutParams as RecyclerView.LayoutParams

                    // The divider starts at the child's bottom edge plus its bottom margin and is
                    // as tall as the drawable's intrinsic height.
                    val top = child.bottom + params.bottomMargin
                    val bottom = top + divider.intrinsicHeight

                    divider.setBounds(left, top, right, bottom)
                    divider.draw(canvas)
                }
            }
        }
    }
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created.
     */
    internal val permissionsRequestResult = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    )
    {
        val context = requireContext()
        val permissions = Permissions(context)

        // The granted flags go over as a boolean array in the result map's iteration order,
        // together with the codes stored in requestedPermissions.
        permissions.onRequestResult(
            requestedPermissions, it.values.toBooleanArray(), permissionsGrantedCallback(this@TodosFragment),
            permissionsDeniedCallback(this@TodosFragment))
    }
    /**
     * Codes for the permissions being requested. The launcher callback above reads them, so they
     * must be set before permissionsRequestResult is launched.
     */
    internal var requestedPermissions: Array<Int>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = requireContext()
        setStatusBarColorFromAttr(context, com.google.android.material.R.attr.colorPrimaryContainer)
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.mm_todos_fragment, menu)
        super.onCreateOptionsMenu(menu, menuInflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        fragmentBinding = FragmentTodosBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Publishes this instance through a static field on MainActivity so code outside this
        // fragment can reach it.
        MainActivity.todosFragment = this
        // Throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity.
        parentActivity = requireActivity() as MainActivity
        // Group 1 is the first character when it is a Latin or Cyrillic letter, and group 2 is the
        // next space-separated word. For example, "ivan petrov" gives "i" and "petrov".
        // userLogin!! throws if no login is set.
        userName = Regex("^([a-zа-яё])[^ ]+ ([^ ]+)", RegexOption.IGNORE_CASE)
            .find(userLogin!!)
        binding.bStartWork.setOnClickListener { bStartWorkClick() }
        binding.bStopWork.setOnClickListener { bStopWorkClick() }

        val sharedPreferencesTciQueue = requireContext().getSharedPreferences(getString(R.string.fk_queued_tci_log), Context.MODE_PRIVATE)
        // Queued entries are keyed by login followed by "|". With login "ivan", the key "ivan|17"
        // is kept but "ivanov|3" is not, because the bar must come right after the login.
        val tciQueue = sharedPreferencesTciQueue.all.filterKeys {
            it.startsWith("$userLogin|") }

        // Only refills and starts the service when it is not already running, so entries are not
        // handed to a running service a second time.
        if (tciQueue.isNotEmpty() && !UploaderService.isRunning()) {
            val context = requireContext()

            for (item in 0 until tciQueue.size)
                // Each stored value is converted to a string and passed to UploaderService as
                // JSON.
                UploaderService.addQueuedTciFromJson(tciQueue.entries.elementAt(item).value.toString())

            ContextCompat.startForegroundService(context,
                Intent(context, UploaderService::class.java))

            // The preferences and the list-change callback are attached after the queued items
            // were added.
            UploaderService.spQueuedTciLog = sharedPreferencesTciQueue
            UploaderService.tciQueue.addOnListChangedCallback(UploaderService.tciQueueCallbacks)
        }
    }

    /**
     * coroutineScope suspends until the request and any children it starts have finished. The
     * caller's response object is passed through and later handed to the callback.
     */
    private suspend fun onResumeGetAppVersion(fragment: TodosFragment, cookies: JSONObject,
        response: JSONObject) : ServerResponseHeader {
        return coroutineScope {
            getAppVersionRequest(fragment, cookies, response)
        }
    }

    private suspend fun onResumeGetUserTodos(fragment: TodosFragment, cookies: JSONObject,
        requestParams: JSONObject, response: JSONObject) : ServerResponseHeader {
        return coroutineScope {
            getUserTodosRequest(fragment, requestParams, cookies, response)
        }
    }

    override fun onResume() {
        super.onResume()
        hideKeyboard(this)
        // Converts 12 dp to pixels. At a display density of 2.0 this gives 24 px.
        val contentPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            12F, resources.displayMetrics).toInt()
        // Replaces the app bar's layout params so its height equals the action bar height, at full
        // width.
        parentActivity.ablHeader.layoutParams = CoordinatorLayout.LayoutParams(
            CoordinatorLayout.LayoutParams.MATCH_PARENT, parentActivity.actionBarHeight)
        parentActivity.ctlHeader.isTitleEnabled = false
        parentActivity.mtHeader.title = getString(R.string.fragment_todo_list_title)
        parentActivity.mtHeader.subtitle = userFullName
        parentActivity.mtHeader.setContentInsetsAbsolute(contentPadding, contentPadding)

        // A new receiver is created on every resume, and onPause unregisters it.
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                broadcastReceiverReceive(intent)
            }
        }

        val context = requireContext()
        val gms = isGmsAvailable(context)
        val hms = HuaweiApiAvailability.getInstance()

        // The same receiver may be registered twice, once per push service, if both GMS and HMS
        // are present.
        if (gms)
            parentActivity.registerReceiver(broadcastReceiver,
                IntentFilter("ru.elnoro.novokom.FCM_NOTIFICATION_RECEIVED"))
        // A return value of 0 is the HMS success code, meaning the services are available.
        if (hms.isHuaweiMobileServicesAvailable(parentActivity) == 0)
            parentActivity.registerReceiver(broadcastReceiver,
                IntentFilter("ru.elnoro.novokom.HMS_NOTIFICATION_RECEIVED"))

        // The INVISIBLE state of the list is the signal displayTodoItems uses to build a fresh
        // adapter. The visible spinner also makes the log-out menu item do nothing.
        binding.rvTodosContent.visibility = View.INVISIBLE
        binding.rlWaitingForResponseWrapper.visibility = View.VISIBLE

        // Fetch user's TODOs
        this.lifecycleScope.launch {
            val response = JSONObject()
            // userLogin!! throws if no login is set.
            val requestParams = JSONObject().put("user_login", userLogin!!)
            val serverResponseHeader = onResumeGetUserTodos(this@TodosFragment,
                cookies, requestParams, response)

            // The success callback is built only after the request has returned, so it receives
            // the response object the request was given.
            processServerResponseHeader(requireContext(), serverResponseHeader,
                onResumeUserTodosSuccess(this@TodosFragment, response),
                onResumeUserTodosFailure(this@TodosFragment), verbose = true)
        }

        // Launch a coroutine for displaying the work duration on the screen
        workDurationJob = SupervisorJob()
        // Coroutines here run on the IO dispatcher. Text updates are posted back to the main
        // thread with runOnUiThread.
        workDurationJobScope = CoroutineScope(Dispatchers.IO + workDurationJob!!)

        // Show the work status if the tracker service is already running
        if (TrackerService.isRunning()) {
            binding.tvWorkDuration.visibility = View.VISIBLE
            binding.bStartWork.visibility = View.GONE
            binding.bStopWork.visibility = View.VISIBLE

            // Sets the status text once. The coroutine ends after the update is posted.
            workDurationJobScope!!.launch {
                requireActivity().runOnUiThread {
                    binding.tvWorkDuration.text = requireContext().getString(R.string.tv_working)
                }
            }
        }

        // Check if a new version of the app is available
        if (!newVersionChecked) {
            // Only a success callback is given here. The check is skipped once newVersionChecked
            // is true.
            this.lifecycleScope.launch {
                val response = JSONObject()
                val serverResponseHeader = onResumeGetAppVersion(
                    this@TodosFragment, cookies, response)

                processServerResponseHeader(requireContext(), serverResponseHeader,
                    onResumeAppVersionCallback(response, this@TodosFragment), verbose = true)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Drops the binding so the view hierarchy is not held after it is destroyed.
        fragmentBinding = null
    }

    /**
     * Runs logOutRequest inside coroutineScope and returns its header once it and its children
     * complete.
     */
    internal suspend fun onOptionsItemSelectedLogOut(fragment: TodosFragment, response: JSONObject)
        : ServerResponseHeader
    {
        return coroutineScope {
            logOutRequest(fragment, response)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.mmiLogOut -> {
                // Log-out is refused while the tracker service runs. The user only sees a notice.
                if (TrackerService.isRunning()) {
                    CustomMessage(requireContext(), android.R.drawable.ic_dialog_info,
                        getString(ru.elnoro.message.R.string.mt_notice),
                        getString(ru.elnoro.message.R.string.msg_log_out_when_work_done))
                        .show()
                    return super.onOptionsItemSelected(item)
                }

                // A visible spinner means a request is in flight, so the menu click is ignored.
                if (binding.rlWaitingForResponseWrapper.visibility == View.VISIBLE)
                    return super.onOptionsItemSelected(item)

                CustomMessage(requireContext(), android.R.drawable.ic_dialog_info,
                    getString(ru.elnoro.message.R.string.mt_question),
                    getString(ru.elnoro.message.R.string.msg_really_want_to_log_out),
                    onPositiveButtonClick = { dialogInterface, _ ->
                        dialogInterface.cancel()
                        binding.rlWaitingForResponseWrapper.visibility = View.VISIBLE

                        this@TodosFragment.lifecycleScope.launch {
                            val response = JSONObject()
                            val serverResponseHeader = onOptionsItemSelectedLogOut(this@TodosFragment, response)

                            processServerResponseHeader(requireContext(), serverResponseHeader,
                                onOptionsItemSelectedLogOutCallback(this@TodosFragment, response), verbose = true)
                        }
                    }
                ).show()
            }
        }

        // The item is always passed on to the superclass, whether or not the log-out branch ran.
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        binding.tvWorkDuration.visibility = View.GONE

        // Dropping the scope and cancelling its job stops any duration coroutine launched during
        // this resume.
        if (workDurationJobScope != null)
            workDurationJobScope = null

        if (workDurationJob != null) {
            workDurationJob!!.cancel()
            workDurationJob = null
        }

        val hms = HuaweiApiAvailability.getInstance()
        val gms = isGmsAvailable(parentActivity)

        // One unregisterReceiver call removes the receiver from every filter it was registered
        // with. This is why the else-if is enough even when both push services registered it.
        if (gms) {
            parentActivity.unregisterReceiver(broadcastReceiver)
        }
        else if (hms.isHuaweiMobileServicesAvailable(parentActivity) == 0) {
            parentActivity.unregisterReceiver(broadcastReceiver)
        }
    }

    private fun broadcastReceiverReceive(intent: Intent?) {
        if (intent == null)
            return
        else when (intent.action) {
            "ru.elnoro.novokom.FCM_NOTIFICATION_RECEIVED",
            "ru.elnoro.novokom.HMS_NOTIFICATION_RECEIVED" -> {
                // Scroll to the TODO when its ID is provided; do nothing otherwise
                val newTodoId = intent.getLongExtra("todo_id", 0L)

                if (newTodoId == 0L)
                    return

                // Scroll only if the TODOs list is not empty
                if (todosAdapter == null || todosAdapter!!.itemCount == 0 || todoItems.isEmpty())
                    return

                // Find the TODO ID amongst the TODO list
                if (!todoItems.any { it.todoId == newTodoId })
                    return

                binding.rvTodosContent.scrollToPosition(
                    todoItems.indexOfFirst { it.todoId == newTodoId })
            }
        }
    }

    /**
     * Asks for confirmation first, then checks the permission with code 4. It calls startWork only
     * when that permission is granted, and otherwise shows PermissionsNeededMessage with a
     * callback.
     */
    private fun bStartWorkClick() {
        // Devices with no location hardware cannot track work, so only an error dialog is shown.
        if (!parentActivity.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
            CustomMessage(requireContext(), android.R.drawable.ic_dialog_alert,
                getString(ru.elnoro.message.R.string.mt_critical_notice),
                getString(ru.elnoro.message.R.string.msg_location_not_found))
                .show()
        }
        else {
            CustomMessage(requireContext(), android.R.drawable.ic_dialog_info,
                getString(ru.elnoro.message.R.string.mt_question),
                getString(ru.elnoro.message.R.string.msg_really_want_to_start_work),
                onPositiveButtonClick = { dialogInterface, _ ->
                    dialogInterface.cancel()

                    val permissions = Permissions(requireContext(), arrayOf(4))
                    val permissionsFlags = permissions.isGranted()!!

                    if (!permissionsFlags[0]) {
                        PermissionsNeededMessage(requireContext(), arrayOf(4),
                            bStartWorkClickCallback(this@TodosFragment)).show()
                        // Leaves only the dialog's click lambda, so startWork is not reached.
                        return@CustomMessage
                    }

                    startWork()
                }
            ).show()
        }
    }

    /**
     * After confirmation, stops the duration coroutine and the tracker service, then swaps the
     * Stop button back to Start.
     */
    private fun bStopWorkClick() {
        CustomMessage(requireContext(), android.R.drawable.ic_dialog_info,
            getString(ru.elnoro.message.R.string.mt_question),
            getString(ru.elnoro.message.R.string.msg_really_want_to_stop_work),
            onPositiveButtonClick = { dialogInterface, _ ->
                dialogInterface.cancel()

                binding.tvWorkDuration.visibility = View.GONE

                if (workDurationJobScope != null)
                    workDurationJobScope = null

                if (workDurationJob != null) {
                    // Cancelling the job stops any pending UI update launched in the scope.
                    workDurationJob!!.cancel()
                    workDurationJob = null
                }

                if (TrackerService.isRunning())
                    TrackerService.instance?.stop()

                binding.bStopWork.visibility = View.GONE
                binding.bStartWork.visibility = View.VISIBLE
            }
        )
            .show()
    }

    internal fun displayTodoItems(userTodos: JSONArray? = null) {
        binding.rlWaitingForResponseWrapper.visibility = View.GONE

        // A null array skips this check because null?.length() is null, not 0. An empty array
        // hides the spinner and shows the placeholder; the list stays hidden as onResume left it.
        if (userTodos?.length() == 0) {
            binding.tvTodosContentPlaceholder.visibility = View.VISIBLE
            return
        }

        // A fresh adapter is built when called with null or on the first call after onResume,
        // which left the list INVISIBLE. Later calls reuse the current adapter.
        if (userTodos == null || binding.rvTodosContent.visibility == View.INVISIBLE) {
            todosAdapter = TodosAdapter(todoItems)

            binding.rvTodosContent.adapter = todosAdapter
            binding.rvTodosContent.layoutManager = LinearLayoutManager(requireContext())
            binding.rvTodosContent.addItemDecoration(RecyclerViewItemDecoration(requireContext(),
                R.drawable.rv_item_divider))
            binding.tvTodosContentPlaceholder.visibility = View.INVISIBLE
            binding.rvTodosContent.visibility = View.VISIBLE
        }

        if (userTodos == null)
            return

        todoItems.clear()

        // getString, getLong and getInt throw JSONException if a key is missing. The colour fields
        // use optString and fall back to "" instead.
        for (item in 0 until userTodos.length()) {
            todoItems.add(TodosAdapter.TodoItem(
                userTodos.getJSONObject(item).getLong("id"),
                userTodos.getJSONObject(item).getString("internal_id"),
                userTodos.getJSONObject(item).getString("external_id"),
                userTodos.getJSONObject(item).getString("client_name"),
                userTodos.getJSONObject(item).getString("dest_address"),
                userTodos.getJSONObject(item).getString("title"),
                userTodos.getJSONObject(item).getInt("new_messages_count"),
                userTodos.getJSONObject(item).getString("description"),
                userTodos.getJSONObject(item).getString("description_full"),
                userTodos.getJSONObject(item).getString("location_url"),
                userTodos.getJSONObject(item).getString("status"),
                userTodos.getJSONObject(item).getString("left_time"),
                userTodos.getJSONObject(item).getString("added_at"),
                userTodos.getJSONObject(item).getString("expires_at"),
                backgroundColor = userTodos.getJSONObject(item).optString("background_color", ""),
                textColors = arrayOf(
                    userTodos.getJSONObject(item).optString("title_color", ""),
                    userTodos.getJSONObject(item).optString("status_color", ""),
                    userTodos.getJSONObject(item).optString("left_time_color", ""),
                    userTodos.getJSONObject(item).optString("expires_at_color", "")),
                onClickListener = { p -> todoItemClick(p) }
            ))

            todosAdapter!!.notifyItemInserted(item)
        }

        // Scroll to the TODO whose ID came with the activity intent
        if (parentActivity.intent != null && parentActivity.intent.getLongExtra("todo_id", 0L) != 0L) {
            val newTodoId = parentActivity.intent.getLongExtra("todo_id", 0L)

            if (todosAdapter != null && todosAdapter!!.itemCount > 0 && todoItems.any { it.todoId == newTodoId })
                binding.rvTodosContent.scrollToPosition(
                    todoItems.indexOfFirst { it.todoId == newTodoId })

            // The extra is removed so later calls of this method do not scroll to it again.
            parentActivity.intent.removeExtra("todo_id")

            // Returns so the last-visited scroll below does not override the intent's scroll.
            return
        }

        // Scroll down to the last visited TODO before the navigation to another fragment occurred
        val lastVisitedTodoId = parentActivity
            .getSharedPreferences(getString(R.string
                .fk_misc_settings), Context.MODE_PRIVATE)
            .getString(userLogin, null)
            ?.let { JSONObject(it) }
            ?.let { it.optLong("last_visited_todo_id", 0L) }

        if (lastVisitedTodoId != null && lastVisitedTodoId > 0L
            && todoItems.any { it.todoId == lastVisitedTodoId }) {
            binding.rvTodosContent.scrollToPosition(todoItems
                .indexOfFirst { it.todoId == lastVisitedTodoId })
        }
    }

    /**
     * Reports whether location is switched on in system settings, regardless of permissions.
     */
    private fun isLocationEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        return locationManager.isLocationEnabled
    }

    /**
     * Expects the location permission to be granted already. Callers check it first.
     */
    internal fun startWork() {
        // With location switched off, a non-cancelable dialog offers the settings screen and work
        // is not started.
        if (!isLocationEnabled(requireContext())) {
            CustomMessage(requireContext(), android.R.drawable.ic_dialog_alert,
                getString(ru.elnoro.message.R.string.mt_attention),
                getString(ru.elnoro.message.R.string.msg_location_disabled),
                ru.elnoro.message.R.string.mb_go_to_settings,
                { dialogInterface, _ ->
                    dialogInterface.cancel()

                    // Go to location settings
                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)

                    requireContext().startActivity(intent)
                },
                isCancelable = false)
                .show()
            return
        }

        val context = requireContext()

        // Starts the tracker as a foreground service before the buttons are switched to the
        // working state.
        ContextCompat.startForegroundService(context,
            Intent(context, TrackerService::class.java))

        // Launch a coroutine instance for displaying the work duration on the screen
        binding.tvWorkDuration.visibility = View.VISIBLE
        binding.bStartWork.visibility = View.GONE
        binding.bStopWork.visibility = View.VISIBLE

        // Reuses the job and scope if they already exist, and creates them if onPause or
        // bStopWorkClick cleared them.
        if (workDurationJob == null)
            workDurationJob = SupervisorJob()
        if (workDurationJobScope == null)
            workDurationJobScope = CoroutineScope(Dispatchers.IO + workDurationJob!!)

        workDurationJobScope!!.launch {
            requireActivity().runOnUiThread {
                binding.tvWorkDuration.text = requireContext().getString(R.string.tv_working)
            }
        }
    }

    private fun todoItemClick(todoPosition: Int) {
        val bundle = Bundle()
        bundle.putInt("todoPosition", todoPosition)
        findNavController().navigate(R.id.action_TodosFragment_to_TodoContentsFragment, bundle)

        parentActivity.getSharedPreferences(getString(R.string
            .fk_misc_settings), Context.MODE_PRIVATE).let { sharedPreferences ->
                val userMiscSettings = sharedPreferences.getString(userLogin, null)
                // With no saved settings for this login, the method starts from an empty JSON
                // object. Other keys already stored are kept.
                val userMiscSettingsJson = userMiscSettings?.let { JSONObject(it) }
                    ?: JSONObject("{ }")

                with (sharedPreferences.edit()) {
                    putString(userLogin, userMiscSettingsJson
                        .put("last_visited_todo_id", todoItems[todoPosition].todoId).toString())
                    apply()
                }
            }
    }
}
