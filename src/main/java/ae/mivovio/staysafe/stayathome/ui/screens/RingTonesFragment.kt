/*
 * Lets the user pick a sound for each alert type from a sound catalogue, shown as a two-level
 * expandable list. onCreateView gets the current configuration and catalogue from AlertController
 * and starts a catalogue download if the catalogue is not valid. It then fills buttonMap, builds
 * the MenuNode tree from it, copies each leaf's current sound entry into its descriptor and binds
 * the adapter. Tapping a leaf opens a single-choice dialog that previews sounds on a background
 * job; OK saves the sound through the controller, then reloads the entries and redraws the list.
 * busyCounter lets overlapping async steps share one spinner.
 */
package ae.mivovio.staysafe.stayathome.ui.screens

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.controllers.alertctrl.AlertController
import ae.mivovio.staysafe.stayathome.model.alert_model.AlertCatalogue
import ae.mivovio.staysafe.stayathome.model.alert_model.AlertConfiguration
import ae.mivovio.staysafe.stayathome.model.alert_model.AlertSoundType
import ae.mivovio.staysafe.stayathome.model.alert_model.AlertSoundType.*
import ae.mivovio.staysafe.stayathome.ui.buildingblocks.SimpleAlert
import ae.mivovio.staysafe.stayathome.ui.utils.PixCalc
import ae.mivovio.staysafe.stayathome.utils.strings.neitherNullNorEmpty
import ae.mivovio.staysafe.stayathome.utils.strings.orIfNullOrEmpty
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ExpandableListView.OnChildClickListener
import android.widget.ExpandableListView.OnGroupClickListener
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.applanga.android.Applanga

import java.util.EnumMap
import java.util.concurrent.atomic.AtomicInteger

class RingTonesFragment : CustomArgsFragment() {

	/**
	 * Null when AlertController has no instance; setupDescriptors then adds nothing and every row
	 * lacks a descriptor.
	 */
	private var conf: AlertConfiguration? = null
	/**
	 * Filled by setupDescriptors and read by the MenuNode(type) constructor, so it must be filled
	 * before the menu is built.
	 */
	private var buttonMap: EnumMap<AlertSoundType, ButtonDesc> = EnumMap(
		AlertSoundType::class.java
	)
	private var catalogue: AlertCatalogue = AlertCatalogue()

	/**
	 * Row label plus the sound type it edits and that type's current configuration entry, which
	 * setupVertex refreshes.
	 */
	private inner class ButtonDesc(
		title: String,
		internal var type: AlertSoundType? = null,
		internal var configEntry: AlertConfiguration.Entry? = null
	) {
		internal var title: String = ""

		// Returns this so it can be chained; setupLine uses it to give aggregator rows their title
		// each time they are drawn.
		fun setTitle(title: String): ButtonDesc {
			this.title = title
			return this
		}

		init {
			this.title = title
		}
	}

	/**
	 * A node is a group when it has children, an aggregator when it holds a copy of its siblings
	 * ("set all"), and otherwise a plain terminal.
	 */
	private inner class MenuNode {
		val children: ArrayList<MenuNode> = ArrayList()
		val siblings: MutableList<MenuNode> = ArrayList()
		var buttonDesc: ButtonDesc? = null

		constructor(type: AlertSoundType) {
			// Null when buttonMap has no entry for the type.
			buttonDesc = buttonMap[type]
		}

		constructor(buttonDesc: ButtonDesc) {
			this.buttonDesc = buttonDesc
		}

		/**
		 * The title starts blank and is filled in by setupLine when the row is drawn.
		 */
		constructor(siblings: ArrayList<MenuNode>) {
			this.siblings.clear()
			this.siblings.addAll(siblings)
			buttonDesc = ButtonDesc("")
		}

		val childrenCount: Int
			get() = children.size

		val isLeaf: Boolean
			get() = children.isEmpty()

		/**
		 * An aggregator has no children, so it also counts as a leaf and a click on it opens the
		 * picker.
		 */
		val isAggregator: Boolean
			get() = siblings.size > 0
		val isGroup: Boolean
			get() = children.isNotEmpty()

		/**
		 * Null for groups and aggregators, whose descriptors carry no configuration entry.
		 */
		fun name(): String? {
			return buttonDesc?.configEntry?.soundName
		}

		/**
		 * Each type becomes a terminal node taken from buttonMap; a type with no descriptor
		 * becomes a node for NONE. The incident group gets 6 terminals plus one aggregator, so 7
		 * children; the message group gets 2 plus one, so 3.
		 */
		fun setChildren(vararg children: AlertSoundType): MenuNode {
			val terminals: MutableList<MenuNode> = ArrayList()
			for (child in children) {
				val buttonDesc = buttonMap[child]
				val nodeType: AlertSoundType = buttonDesc?.type ?: AlertSoundType.NONE
				terminals.add(MenuNode(nodeType))
			}
			// with several children, an extra first entry applies one sound to all of them
			if (terminals.size > 1) {
				// The cast holds because terminals is created as an ArrayList; adding the
				// aggregator first puts it at child index 0.
				this.children.add(MenuNode(terminals as ArrayList<MenuNode>))
			}

			this.children.addAll(terminals)
			return this
		}

		fun getChildAt(childPosition: Int): MenuNode {
			return children[childPosition]
		}
	}

	/**
	 * Built only once per fragment instance, because setupMenuHierarchy returns early when the
	 * array is not empty.
	 */
	private var menu: Array<MenuNode> = arrayOf()
	private var adapter: MenuListsAdapter? = null
	/**
	 * Counts unfinished async steps, so the spinner hides only after the last one has ended.
	 */
	private val busyCounter = AtomicInteger(0)

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		val rootView = inflater.inflate(
			R.layout.ring_tone_screen_layout,
			container,
			false
		)
		val lv: ExpandableListView = rootView
			.findViewById(R.id.ringtoneList) as ExpandableListView

		val controller = AlertController.getInstance()
		conf = controller?.alertConfiguration
		catalogue = controller?.alertCatalogue ?: AlertCatalogue()

		// The list is still built right away; the download callback only lowers the busy count and
		// reports a failure.
		if (!catalogue.isValid) {
			busy(rootView, true)
			controller?.downloadAlertCatalogue() {
				busy(rootView, false)
				// Comparing with false means a null catalogue shows no toast; the toast is posted
				// to the main thread because the callback thread is not known.
				if (controller?.alertCatalogue?.isValid == false) { // download failed
					JobManager.runMain {
						Toast.makeText(
							activity,
							R.string.connectionError, Toast.LENGTH_SHORT
						).show()
					}
				}
			}
		}

		// Order matters: the hierarchy reads buttonMap, and setupRingTonesData walks the finished
		// menu.
		setupDescriptors()
		setupMenuHierarchy()
		setupRingTonesData()

		// An existing adapter is reused and stays bound to the menu it was created with.
		adapter = setupAdapter(menu)

		lv.setOnChildClickListener(ItemClickListener())
		lv.setOnGroupClickListener(ItemClickListener())
		lv.setAdapter(adapter)

		return rootView
	}

	private fun setupMenuHierarchy() {
		if (menu.isEmpty()) {
			menu = arrayOf(
				MenuNode(
					ButtonDesc(getString(R.string.ringtoneNewIncidentGroupName))
				).setChildren(
					NEW_INCIDENT_P1,
					NEW_INCIDENT_P2,
					NEW_INCIDENT_P3,
					NEW_INCIDENT_P4,
					NEW_INCIDENT_P5,
					NEW_INCIDENT
				),
				MenuNode(NEW_INCIDENT_SNOOZING),
				MenuNode(INCIDENT_UPDATED),
				MenuNode(INCIDENT_CLOSED),
				MenuNode(
					ButtonDesc(getString(R.string.ringtoneNewMessageGroupName))
				).setChildren(
					NEW_MESSAGE_P1,
					NEW_MESSAGE
				),
				MenuNode(NEW_MESSAGE_SNOOZING)
			)
		}
	}

	/**
	 * Creates the adapter only on the first call and stores it in the field.
	 */
	private fun setupAdapter(menu: Array<MenuNode>): MenuListsAdapter? {
		var adapter = adapter
		if (adapter == null) {
			adapter = MenuListsAdapter(menu)
			this.adapter = adapter
		}
		return adapter
	}

	private fun setupRingTonesData() {
		for (node in menu) {
			setupVertex(node)
		}
	}

	/**
	 * Recursively gives each plain terminal a fresh entry from conf; groups and aggregators are
	 * only descended into or skipped. It runs again after a save so the rows show the new sound.
	 */
	private fun setupVertex(vertex: MenuNode) {
		if (vertex.isLeaf && !vertex.isAggregator) {
			vertex.buttonDesc?.configEntry =
				conf?.getSoundInfoForType(vertex.buttonDesc?.type)
		}

		if (!vertex.isLeaf) {
			for (subNode in vertex.children) {
				setupVertex(subNode)
			}
		}
	}

	/**
	 * Does nothing when conf is null; the five priority titles are formatted with the numbers 1 to
	 * 5.
	 */
	private fun setupDescriptors() {
		conf?.let {
			buttonMap[NEW_INCIDENT] = ButtonDesc(
				getString(R.string.ringtoneNewIncident),
				NEW_INCIDENT,
				conf!!.getSoundInfoForType(NEW_INCIDENT)
			)
			buttonMap[NEW_INCIDENT_SNOOZING] = ButtonDesc(
				getString(R.string.ringtoneNewIncidentSnoozing),
				NEW_INCIDENT_SNOOZING,
				conf!!.getSoundInfoForType(NEW_INCIDENT_SNOOZING)
			)
			buttonMap[INCIDENT_UPDATED] = ButtonDesc(
				getString(R.string.ringtoneIncidentUpdated),
				INCIDENT_UPDATED,
				conf!!.getSoundInfoForType(INCIDENT_UPDATED)
			)
			buttonMap[INCIDENT_CLOSED] = ButtonDesc(
				getString(R.string.ringtoneIncidentClosed),
				INCIDENT_CLOSED,
				conf!!.getSoundInfoForType(INCIDENT_CLOSED)
			)
			buttonMap[NEW_MESSAGE] = ButtonDesc(
				getString(R.string.ringtoneNewMessage),
				NEW_MESSAGE,
				conf!!.getSoundInfoForType(NEW_MESSAGE)
			)
			buttonMap[NEW_MESSAGE_P1] = ButtonDesc(
				getString(R.string.ringtoneNewMessageHighPriority),
				NEW_MESSAGE_P1,
				conf!!.getSoundInfoForType(NEW_MESSAGE_P1)
			)
			buttonMap[NEW_MESSAGE_SNOOZING] = ButtonDesc(
				getString(R.string.ringtoneNewMessageSnoozing),
				NEW_MESSAGE_SNOOZING,
				conf!!.getSoundInfoForType(NEW_MESSAGE_SNOOZING)
			)

			buttonMap[NEW_INCIDENT_P1] = ButtonDesc(
				getString(R.string.ringtoneNewIncident_px, 1),
				NEW_INCIDENT_P1,
				conf!!.getSoundInfoForType(NEW_INCIDENT_P1)
			)
			buttonMap[NEW_INCIDENT_P2] = ButtonDesc(
				getString(R.string.ringtoneNewIncident_px, 2),
				NEW_INCIDENT_P2,
				conf!!.getSoundInfoForType(NEW_INCIDENT_P2)
			)
			buttonMap[NEW_INCIDENT_P3] = ButtonDesc(
				getString(R.string.ringtoneNewIncident_px, 3),
				NEW_INCIDENT_P3,
				conf!!.getSoundInfoForType(NEW_INCIDENT_P3)
			)
			buttonMap[NEW_INCIDENT_P4] = ButtonDesc(
				getString(R.string.ringtoneNewIncident_px, 4),
				NEW_INCIDENT_P4,
				conf!!.getSoundInfoForType(NEW_INCIDENT_P4)
			)
			buttonMap[NEW_INCIDENT_P5] = ButtonDesc(
				getString(R.string.ringtoneNewIncident_px, 5),
				NEW_INCIDENT_P5,
				conf!!.getSoundInfoForType(NEW_INCIDENT_P5)
			)
		}
	}


	/**
	 * Returning isLeaf consumes clicks on leaves, while a group returns false so the list expands
	 * or collapses it.
	 */
	private inner class ItemClickListener internal constructor() : OnChildClickListener, OnGroupClickListener {
		override fun onChildClick(
			parent: ExpandableListView,
			v: View,
			groupPosition: Int,
			childPosition: Int,
			id: Long
		): Boolean {
			return nodeClicked(menu[groupPosition].getChildAt(childPosition)).isLeaf
		}

		override fun onGroupClick(
			parent: ExpandableListView,
			v: View,
			groupPosition: Int,
			id: Long
		): Boolean {
			return nodeClicked(menu[groupPosition]).isLeaf
		}

		private fun nodeClicked(menuNode: MenuNode): MenuNode {
			if (menuNode.isLeaf) {
				showRingtonePicker(menuNode)
			}
			return menuNode
		}
	}

	/**
	 * The counter may change on any thread, but views change only on the main thread. A null
	 * parent or a hidden fragment changes just the counter. Example: busy(true) twice, then
	 * busy(false) once, gives c = 1, so the spinner stays visible.
	 */
	internal fun busy(/*nullable*/parent: View?, isBusy: Boolean) {
		if (isBusy) {
			busyCounter.incrementAndGet()
		} else {
			busyCounter.decrementAndGet()
		}

		JobManager.runMain {
			if (parent != null && isVisible) {
				val c = busyCounter.get()
				val isBusyNow = c > 0
				val pb = parent.findViewById<View>(R.id.ringtoneScreenBusy)
				pb.visibility = if (isBusyNow) View.VISIBLE else View.GONE
				parent.setEnabled(!isBusyNow)
			}
		}
	}

	/**
	 * Shows only two levels: top-level nodes as groups and their direct children as child rows.
	 */
	private inner class MenuListsAdapter(private val menu: Array<MenuNode>) : BaseExpandableListAdapter() {
		/**
		 * The child indent is 20 dp, or 0 when there is no activity.
		 */
		private val indentationStride =
			activity?.let { PixCalc.dpToPixels(it, 20) } ?: 0

		override fun getGroupCount(): Int {
			return menu.size
		}

		override fun getChildrenCount(groupPosition: Int): Int {
			return menu[groupPosition].childrenCount
		}

		override fun getGroup(groupPosition: Int): MenuNode {
			return menu[groupPosition]
		}

		override fun getChild(groupPosition: Int, childPosition: Int): MenuNode {
			return menu[groupPosition].getChildAt(childPosition)
		}

		override fun getGroupId(groupPosition: Int): Long {
			return groupPosition.toLong()
		}

		override fun getChildId(groupPosition: Int, childPosition: Int): Long {
			// Parsed as (groupPosition shl 8) or childPosition, so group 4, child 2 gives 1026;
			// ids stay distinct while child positions are below 256.
			return (groupPosition shl 8 or childPosition).toLong()
		}

		override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
			return true
		}

		override fun hasStableIds(): Boolean {
			return true
		}

		override fun getGroupView(
			groupPosition: Int,
			isExpanded: Boolean,
			convertView: View?,
			parent: ViewGroup
		): View {
			val rowView = setupLine(convertView, menu[groupPosition], 0)
			rowView.setBackgroundColor(Color.TRANSPARENT)
			return rowView
		}

		override fun getChildView(
			groupPosition: Int,
			childPosition: Int,
			isLastChild: Boolean,
			convertView: View?,
			parent: ViewGroup
		): View {
			val rowView = setupLine(convertView, menu[groupPosition].getChildAt(childPosition), 1)
			rowView.setBackgroundColor(Color.argb(16, 0, 0, 0))
			return rowView
		}

		/**
		 * Reuses convertView or inflates a new row. The value shown is the node's own sound name
		 * or, if that is empty, the first non-empty name among the related terminals, else an
		 * empty string.
		 */
		private fun setupLine(convertView: View?, node: MenuNode, level: Int): View {
			var rowView = convertView

			if (rowView == null) {
				rowView = View.inflate(
					activity,
					R.layout.ring_tone_screen_line_layout,
					null
				)
			}

			val lblTitle: TextView = rowView!!.findViewById(R.id.ringToneLineTitle)
			val lblValue: TextView = rowView.findViewById(R.id.ringToneLineValue)
			val chevron = rowView
				.findViewById<ImageView>(R.id.ringtoneChoiceChevron)
			chevron.setImageResource(
				if (node.isGroup) R.drawable.message_composer_right_chevron else R.drawable.null_drawable
			)
			lblTitle.setPaddingRelative(level * indentationStride, 0, 0, 0)

			if (node.isAggregator) {
				node.buttonDesc?.setTitle(getString(R.string.ringtoneSetupAllItems))
			}

			// An aggregator looks at its siblings, and a group at its children; the filter below
			// drops the aggregator and any nested group.
			val lookup: Iterable<MenuNode> = when {
				node.isAggregator -> node.siblings.toList()
				node.isGroup -> node.children.toList()
				else -> listOf()
			}

			val terminals = lookup.filter { !it.isAggregator && !it.isGroup }

			var value = node.name().orIfNullOrEmpty(
				terminals.firstOrNull {
					it.name().neitherNullNorEmpty()
				}?.name() ?: ""
			)

			// Example: P1 set to "A" and the others to "B" gives value "A"; since some terminal
			// differs, the group shows "varies". Aggregators never get this check.
			if (node.isGroup) {
				if (terminals.any { it.name() != value }) {
					value = getString(R.string.ringtoneVaries)
				}
			}
			Applanga.setText(lblTitle, node.buttonDesc?.title ?: null)
			Applanga.setText(lblValue, value)

			return rowView
		}
	}

	/**
	 * checkedItem starts as -1 when nothing matches, so OK does nothing until an item is tapped.
	 * The tapped position indexes catalogueEntries, so names and entries are used in the same
	 * order. Dismissing the dialog stops any preview.
	 */
	private fun showRingtonePicker(menuNode: MenuNode) {
		val catalogueEntries = catalogue.list()
		var checkedItem = findCatalogueEntryIndex(menuNode, catalogueEntries)

		activity?.let {
			val alert = AlertDialog.Builder(activity!!)
				.setTitle(R.string.ringtonePickTitle)
				.setSingleChoiceItems(catalogue.listNames(), checkedItem) { _, entryIndex ->
					checkedItem = entryIndex
					downloadAndPlay(catalogueEntries[entryIndex])
				}
				.setPositiveButton(android.R.string.ok) { _, _ ->
					if (checkedItem >= 0) {
						onSelectedSoundWithOkay(catalogueEntries[checkedItem], menuNode)
					}
				}
				.setNegativeButton(android.R.string.cancel) { _, _ -> /* ignored */ }
				.setOnDismissListener { AlertController.getInstance()?.stopSound() }
				.show()
		}
	}

	/**
	 * For an aggregator, saves the types of those siblings whose configuration entry is valid; for
	 * a leaf, saves just its own type, or nothing when it has none.
	 */
	private fun onSelectedSoundWithOkay(
		entry: AlertCatalogue.Entry,
		menuNode: MenuNode
	) {
		val sounds = if (menuNode.isAggregator) {
			menuNode.siblings.asSequence()
				.filter { it.buttonDesc?.configEntry?.isValid ?: false }
				.map { it.buttonDesc?.configEntry?.soundNotificationType ?: NONE }
				.toList()
		} else {
			menuNode.buttonDesc?.type?.let { listOf(it) } ?: emptyList()
		}

		// The callback lowers the busy count, shows any error message, then reloads the entries
		// and redraws the rows.
		busy(view, true)
		activity?.let { act ->
			AlertController.getInstance()?.setSoundForTypes(sounds, entry) {
				busy(view, false)
				if (it != null) {
					val msg = it.message
					if (!msg.isNullOrEmpty()) {
						SimpleAlert(act, msg).show()
					}
				}
				setupRingTonesData()
				adapter?.notifyDataSetChanged()
			}
		}
	}

	/**
	 * Stops the current sound at once, then downloads and plays the new one on a background job; a
	 * null tone plays nothing.
	 */
	private fun downloadAndPlay(catalogueEntry: AlertCatalogue.Entry) {
		val controller = AlertController.getInstance()
		controller?.stopSound()

		JobManager.submit {
			controller?.let {
				val tone = controller.downloadCatalogueEntry(activity, catalogueEntry)
				if (tone != null) {
					controller.playTone(tone)
				}
			}
		}
	}

	/**
	 * Returns the index of the first entry whose soundId matches the node's current sound, or -1
	 * for aggregators or when there is no match.
	 */
	private fun findCatalogueEntryIndex(
		menuNode: MenuNode,
		catalogueEntries: List<AlertCatalogue.Entry>
	): Int {
		if (menuNode.isAggregator) {
			return -1
		}

		catalogueEntries.forEachIndexed { entryIndex, entry ->
			if (entry.soundId == menuNode.buttonDesc?.configEntry?.soundId) {
				return entryIndex
			}
		}
		return -1
	}
}
