/*
 * Shows the contacts selected in a MessagesModel and lets the user add more through a search box.
 * onCreateView builds the selected list, then the search box, then the done button, and the list
 * is set up only if setModel was called first. Picking a suggestion adds it to the model and
 * refreshes the list, and the list's remove button takes it out again. The search adapter fetches
 * matches through requestForData, which reuses the model's last results when it can. onDestroyView
 * runs the exit runnable and releases both adapters.
 */
package ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem

import ae.mivovio.staysafe.stayathome.R
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.data_types.MessageContactDescriptor
import ae.mivovio.staysafe.stayathome.subsystems.messagesubsystem.model.MessagesModel
import ae.mivovio.staysafe.stayathome.ui.screens.CustomArgsFragment
import ae.mivovio.staysafe.stayathome.utils.dummies.DummyRunnable
import ae.mivovio.staysafe.stayathome.utils.threading.JobManager

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar

import com.applanga.android.Applanga

class ContactListFragment() : CustomArgsFragment(),
                              ContactListAdapter.OnRequestForDataListener {

  var model : MessagesModel? = null

  /**
   * A null model is ignored, so an earlier model stays in place; returns this for chaining.
   */
  fun setModel(model : MessagesModel?) : ContactListFragment {
    if(model == null)
      return this

    this.model = model

    return this
  }

  private var onExitRunnable : Runnable = DummyRunnable.create()
  fun setOnExitRunnable(onExitRunnable: Runnable) : ContactListFragment {
    this.onExitRunnable = onExitRunnable
    return this
  }

  private var listView : ListView? = null
  private var listAdapter : ContactListAdapter? = null

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val rootView = inflater.inflate(R.layout.message_contacts_layout, container, false)
    setupList(rootView)
    setupAutocomplete(rootView)
    setupBottomBar(rootView)
    return rootView
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // The exit runnable runs on every view teardown, before the adapters are destroyed.
    onExitRunnable.run()
    listAdapter?.destroy()
    autoCompleteAdapter?.destroy()
    listView = null
    listAdapter = null
    searchAutoComplete = null
    autoCompleteAdapter = null
  }

  private fun setupBottomBar(rootView: View?) {
    if(rootView == null)
      return
    val button = rootView.findViewById<View>(R.id.messageContactsListDoneButton)
    // Popping the back stack tears down the view, which triggers onDestroyView; fragmentManager!!
    // throws if the fragment is detached.
    if(!button.hasOnClickListeners()) {
      button.setOnClickListener { _ -> fragmentManager!!.popBackStack() }
    }
  }

  private var autoCompleteAdapter : ContactListAdapter? = null
  private var searchAutoComplete : CustomAutoCompleteTextView? = null

  private fun setupAutocomplete(rootView: View?) {
    if(rootView == null)
      return
    // Without an activity the adapter is not built and the box is left unconfigured.
    val act = this.activity ?: return
    if(this.searchAutoComplete == null) {
      val searchBox = rootView.findViewById<CustomAutoCompleteTextView>(R.id.messageContactListSearchBox)
      this.searchAutoComplete = searchBox

      this.autoCompleteAdapter =
        ContactListAdapter(act)
          .showXButton(false)
          .setDataRequestListener(this)
          .setVerboseResults(true)

      Applanga.setHint(searchBox, R.string.searchTextGroupOfUsers)
      // Suggestions start at three characters, and requestForData reads this same threshold.
      searchBox.threshold = 3
      // Puts the chosen contact's name in the box, or empty text for any other item.
      searchBox.textConversion = { item -> (item as? MessageContactDescriptor)?.name ?: "" }
      searchBox.requestFocus()
      searchBox.onItemClickListener = object : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
          val user = autoCompleteAdapter?.getItem(position) ?: return
          model?.addContactToSelectedList(user)
          model?.selectedContactsList()?.let { list -> listAdapter?.setData(list) }
          // Clearing the box lets the next search start from nothing.
          searchAutoComplete?.let { box -> Applanga.setText(box, "") }
        }
      }

      searchBox.setAdapter(autoCompleteAdapter)
    }
  }

  private fun setupList(rootView: View?)  {
    // With no model, listView stays null, so a later onCreateView can still build the list.
    val model = this.model ?: return
    if(rootView == null)
      return
    // Setup runs only while listView is unset. These fields are cleared in onDestroyView.
    if(listView == null) {
      listView = rootView.findViewById(R.id.messageContactsSearchList)
      listAdapter = ContactListAdapter(rootView.context)
      listAdapter!!.setData(model.selectedContactsList())
      listView!!.adapter = this.listAdapter
      listAdapter?.showXButton(true)
      // The model returns the updated selection, which the adapter shows directly.
      listAdapter?.onUserRemoveClickListener = { contact ->
        listAdapter?.setData(model.removeSelectedContact(contact))
      }

      listAdapter?.setData(model.selectedContactsList())
    }
  }

  override fun requestForData(searchTerms: String): List<MessageContactDescriptor> {
    val model = model ?: return listOf()

    // Below the threshold, or when the terms narrow the previous search, the cached results are reused
    if(searchTerms.length >= (searchAutoComplete?.threshold ?: -1)) {
      // With no earlier search terms, a new request is always made.
      if(model.searchTermsForLastSearch().isEmpty()) {
        autocompleteSpinner(true)
        val result = model.requestFilteredUsers(searchTerms)
        autocompleteSpinner(false)
        return result
      } else {
        // Example: with a last search of "ann", typing "Anna" contains it, so cached results are
        // kept unless they are empty, while "bob" triggers a new request.
        if(!(searchTerms.toLowerCase().contains(model.searchTermsForLastSearch().toLowerCase()))
           || (model.lastFilteredContactsData().isEmpty())) {
          autocompleteSpinner(true)
          val result = model.requestFilteredUsers(searchTerms)
          autocompleteSpinner(false)
          return result
        }
      }
    }
    // Below the threshold, the last results are returned even if they came from other terms.
    return model.lastFilteredContactsData()
  }

  private fun autocompleteSpinner(on: Boolean) {
    JobManager.runMain(Runnable {
      // Skipped once the fragment is hidden or has no view, so a late call does not touch a
      // torn-down layout.
      if(!isVisible || (view == null)) return@Runnable
      val spinner = view!!.findViewById<ProgressBar>(R.id.messageAutoCompleteSpinner)
      spinner.visibility = if(on) View.VISIBLE else View.GONE
      spinner.isIndeterminate = on
    })
  }

}
