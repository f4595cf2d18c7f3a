package fr.lorverio.qthdriver.screens.home.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.auth0.android.authentication.storage.CredentialsManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson

import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.StradaApp
import fr.lorverio.qthdriver.models.Document
import fr.lorverio.qthdriver.models.DocumentsNotificationsModel
import fr.lorverio.qthdriver.models.Notifications
import fr.lorverio.qthdriver.network.Webservices
import fr.lorverio.qthdriver.screens.document.AjoutDocument
import fr.lorverio.qthdriver.screens.document.abonnementActif
import fr.lorverio.qthdriver.screens.home.MainActivity
import fr.lorverio.qthdriver.utils.Loader
import fr.lorverio.qthdriver.utils.RealmManager

import io.paperdb.Paper

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * The user's documents (at most 3): a subscriber's from the document cloud, anyone else's from
 * local storage; sorted by due date or by name, swiped away to delete.
 */
class DocumentFragment : Fragment() {
    var loader: Loader = Loader.getInstance()
    lateinit var api: Webservices
    lateinit var mContext: Context
    val listDoc = ArrayList<Document>()
    lateinit var adapter: RecyclerDocumentsAdapter
    var switshDateEcheanceChecked = false
    var switshAlphabetiqueChecked = false
    var switshAlphabetiqueCheckedAZ = true
    var abonne = false
    private val refreshReceiver = RefreshReceiver()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_document, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        api = Webservices.create()
        (activity as MainActivity).findViewById<AppCompatImageView>(R.id.dropdown).visibility = View.INVISIBLE
        adapter = RecyclerDocumentsAdapter(this)
        val recycler = view.findViewById<RecyclerView>(R.id.recyclerDocuments)
        recycler.layoutManager = LinearLayoutManager(mContext)
        recycler.adapter = adapter
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                removeItem(viewHolder.adapterPosition)
            }
        }).attachToRecyclerView(recycler)
        view.findViewById<Button>(R.id.btnTrier).setOnClickListener(SortDialogClickListener(this))
        view.findViewById<FloatingActionButton>(R.id.floatingActionButton).setOnClickListener {
            startActivity(Intent(mContext, AjoutDocument::class.java))
        }
        val filter = IntentFilter(AjoutDocument.REFRESH_LIST_DOCUMENTS)
        filter.addAction(AjoutDocument.SYNCHRONIZE_DATA_DOCUMENTS)
        filter.addAction(AjoutDocument.DELETE_DOCUMENT)
        ContextCompat.registerReceiver(mContext, refreshReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        chargerDocuments()
    }

    override fun onDestroyView() {
        mContext.unregisterReceiver(refreshReceiver)
        super.onDestroyView()
    }

    private fun chargerDocuments() {
        CredentialsManager(requireContext()).getCredentials(CredentialsCallback(this))
    }

    /** A subscriber gets the user's file of the document cloud; anyone else, or any failure, the local list. */
    fun checkUserAbonneOrNote(email: String, idToken: String) {
        loader.show(activity)
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                abonne = abonnementActif(email)
                val model = if (abonne) {
                    val response = api.getDocumentFromServer(
                        "https://api.docsync.example/api/dcloud/Document/GetOneDocument", "Bearer $idToken", "$email.json")
                    if (response.code() == 200) parseJsonText(response.body()!!.string()) else null
                } else null
                loader.dismiss()
                // The cloud copy is kept in the local records too, so the edit screen finds its documents
                model?.documents?.forEach { RealmManager.UpdateDoc(it) }
                model?.notifications?.forEach { RealmManager.UpdateNotification(it) }
                if (model != null) afficherDocuments(model.documents) else getListDocumentsFromLocalStorage()
            } catch (e: Exception) {
                loader.dismiss()
                getListDocumentsFromLocalStorage()
            }
        }
    }

    fun getListDocumentsFromLocalStorage() {
        afficherDocuments(RealmManager.loadDocsByUser(StradaApp.getInstance()!!.user.email))
    }

    private fun afficherDocuments(documents: List<Document>) {
        if (view == null) return
        listDoc.clear()
        listDoc.addAll(documents)
        trierListe()
        majVues()
    }

    /** Applies the sort chosen in the sheet: due date first, else by name A-Z or Z-A. */
    fun trierListe() {
        val format = SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE)
        if (switshDateEcheanceChecked) {
            listDoc.sortWith(compareBy(nullsLast<Date>()) { try { format.parse(it.docEcheance) } catch (e: Exception) { null } })
        } else if (switshAlphabetiqueChecked) {
            if (switshAlphabetiqueCheckedAZ) listDoc.sortBy { it.docName.lowercase() } else listDoc.sortByDescending { it.docName.lowercase() }
        }
        adapter.notifyDataSetChanged()
    }

    private fun majVues() {
        requireView().findViewById<LinearLayout>(R.id.layout_empty_document).visibility =
            if (listDoc.isEmpty()) View.VISIBLE else View.GONE
        requireView().findViewById<FloatingActionButton>(R.id.floatingActionButton).visibility =
            if (listDoc.size >= 3) View.INVISIBLE else View.VISIBLE
    }

    /** A swiped document: a subscriber's leaves the document cloud (RemoveItemCallback), anyone else's local storage. */
    fun removeItem(pos: Int) {
        adapter.notifyItemChanged(pos)
        if (abonne) {
            CredentialsManager(requireContext()).getCredentials(RemoveItemCallback(this, pos))
            return
        }
        val doc = listDoc[pos]
        val deletedDocuments = Paper.book().read("deleted_documents", ArrayList<String>())
        deletedDocuments.add(doc.docId + "/" + doc.emailUser)
        Paper.book().write("deleted_documents", deletedDocuments)
        RealmManager.deleteDocument(doc.docId)
        RealmManager.deleteNotification(doc.docId)
        val docs = Paper.book().read("documents", ArrayList<Document>())
        docs.removeAll { it.docId == doc.docId }
        Paper.book().write("documents", docs)
        val notifications = Paper.book().read("notifications", ArrayList<Notifications>())
        notifications.removeAll { it.id == doc.docId }
        Paper.book().write("notifications", notifications)
        listDoc.removeAt(pos)
        adapter.notifyDataSetChanged()
        majVues()
        Toast.makeText(mContext, getString(R.string.document_supprimee), Toast.LENGTH_LONG).show()
    }

    fun parseJsonText(json: String): DocumentsNotificationsModel? =
        try { Gson().fromJson(json, DocumentsNotificationsModel::class.java) } catch (e: Exception) { null }

    fun createFileJson(fileName: String, json: String): File? =
        try { File(mContext.filesDir, fileName).apply { writeText(json) } } catch (e: Exception) { null }

    /** A document was added, changed or deleted: the list is loaded again. */
    inner class RefreshReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (view != null) chargerDocuments()
        }
    }
}

/** The rows of the documents list; a tap opens the document to edit it. */
class RecyclerDocumentsAdapter(private val fragment: DocumentFragment) : RecyclerView.Adapter<RecyclerDocumentsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_document, parent, false))

    override fun getItemCount() = fragment.listDoc.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val doc = fragment.listDoc[position]
        holder.txtDocName.text = doc.docName
        holder.txtDocEcheance.text = doc.docEcheance
        holder.itemView.setOnClickListener {
            fragment.startActivity(Intent(fragment.mContext, AjoutDocument::class.java).putExtra("docID", doc.docId))
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtDocName: TextView = itemView.findViewById(R.id.txtDocName)
        val txtDocEcheance: TextView = itemView.findViewById(R.id.txtDocEcheance)
    }
}
