/*
 * Lists stored comments in a RecyclerView and lets the user edit or delete each one. Every row
 * shows the comment text and its date joined with the current app user's name. Deleting adds
 * "commID:emailUser" to the Paper list "comments_deleted", drops the entry from
 * "comments_no_synchronized", removes it from Realm and broadcasts DELETE_COMMENT. Editing opens a
 * dialog, saves the new text through RealmManager, puts the edited comment into
 * "comments_no_synchronized" and broadcasts SYNCHRONIZE_DATA_COMMENTS. Each Realm call is wrapped
 * in RealmManager.open() and close().
 */
package fr.lorverio.qthdriver.screens.home.fragments

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.StradaApp
import fr.lorverio.qthdriver.models.Comments
import fr.lorverio.qthdriver.utils.RealmManager

import io.paperdb.Paper
import io.realm.RealmResults

class RecyclerCommentsAdapter(listcomment: RealmResults<Comments>) : RecyclerView.Adapter<RecyclerCommentsAdapter.ViewHolder>() {

    var commentArray = listcomment

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_comment, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // The row count is read from the RealmResults given to the constructor, so rows follow
        // that collection.
        return commentArray.size;
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.txtComment.setText(commentArray[position].comment)
        try {
            // The name is the current app user's, not taken from the comment, with semicolons
            // turned into spaces, so "Jean;Dupont" shows as "Jean Dupont". If getInstance() is
            // null (the !! throws) or anything else here throws, only the date is shown.
            holder.textUsername.setText(commentArray[position].date + " - " + StradaApp.getInstance()!!.user.name.replace(";", " "))
        } catch (e: Exception) {
            holder.textUsername.setText(commentArray[position].date)
        }

        /**
         * delete comment
         */
        holder.btnDelete.setOnClickListener{
            Toast.makeText(holder.btnDelete.context, holder.btnDelete.context.getString(R.string.commentaire_supprime), Toast.LENGTH_LONG).show()
            removeItem(holder, holder.btnDelete.context)
        }

        /**
         * Update Comment
         */
        holder.root.setOnClickListener {

            val dialog = Dialog(holder.root.context!!)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // With cancelling turned off, back or an outside touch does not close the dialog; only
            // Done or Cancel does.
            dialog.setCancelable(false)
            dialog.setContentView(R.layout.dialog_update_comment)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            dialog.findViewById<Button>(R.id.btnDone).setOnClickListener {

                // Empty input only flags the field and keeps the dialog open; nothing is saved or
                // broadcast.
                if (dialog.findViewById<EditText>(R.id.InputComment).getText().isEmpty()) {

                    dialog.findViewById<EditText>(R.id.InputComment).setError("")

                } else {
                    RealmManager.open()
                    // Only the text changes; commID, date and emailUser are copied from the
                    // existing entry, at the row's position now (rows below a deleted one move up
                    // without being bound again).
                    val comm = Comments(commentArray[holder.adapterPosition].commID,
                        commentArray[holder.adapterPosition].date, dialog.findViewById<EditText>(R.id.InputComment).getText().toString(),
                        commentArray[holder.adapterPosition].emailUser)
                    RealmManager.UpdateComments(comm)

                    RealmManager.close()
                    dialog.dismiss()
                    this@RecyclerCommentsAdapter.notifyDataSetChanged()
                    // This is an upsert keyed on commID: an existing entry is replaced in place,
                    // otherwise the comment is appended. Editing B in [A, B] gives [A, B'].
                    val listPaper = Paper.book().read("comments_no_synchronized", ArrayList<Comments>())

                    if (listPaper.any { it.commID == comm.commID }) {
                        val indexOf = listPaper.indexOfFirst { it.commID == comm.commID }
                        listPaper[indexOf] = comm
                    } else {
                        listPaper.add(comm)
                    }
                    Paper.book().write("comments_no_synchronized", listPaper)
                    sendSyncronisationCommentsBrodcast(dialog.findViewById<Button>(R.id.btnDone).context)

                }
            }


            dialog.findViewById<Button>(R.id.btnCancel).setOnClickListener {
                dialog.dismiss()
            }

            // The field is filled with the current text before the dialog is shown, so Done
            // without changes saves the same text.
            dialog.findViewById<EditText>(R.id.InputComment).setText(commentArray[holder.adapterPosition].comment)

            dialog.show()
        }


    }

    private fun removeItem(viewHolder: RecyclerView.ViewHolder, context: Context) {

        //enregistrer le commentaire supprime
        val listPaper = Paper.book().read("comments_deleted", ArrayList<String>())
        // Each deletion appends one marker, such as "12:user", and the list is written back whole.
        listPaper.add(commentArray[viewHolder.adapterPosition].commID + ":" + commentArray[viewHolder.adapterPosition].emailUser)
        Paper.book().write("comments_deleted", listPaper)

        //retirer le commentaire de la liste non synchronisee
        val listPaperNoSync = Paper.book().read("comments_no_synchronized", ArrayList<Comments>())
        // filter builds a new list without every entry for this commID; an id that was never
        // pending leaves the list unchanged.
        val list = listPaperNoSync.filter { it.commID != commentArray[viewHolder.adapterPosition].commID }
        Paper.book().write("comments_no_synchronized", list)


        // The broadcast goes out before the Realm delete, once both Paper lists are written.
        sendBrodcastDeleteReceiver(context)
        RealmManager.open()
        RealmManager.deleteComments(commentArray[viewHolder.adapterPosition].commID)
        RealmManager.close()
        // All reads of commentArray by position happen before this call, which tells the
        // RecyclerView to animate the row away at the same position.
        notifyItemRemoved(viewHolder.adapterPosition)

    }
    internal fun sendSyncronisationCommentsBrodcast(context: Context) {

        // The broadcast carries only its action string, with no extras.
        val intent = Intent("SYNCHRONIZE_DATA_COMMENTS")
        context.sendBroadcast(intent)
    }
    private fun sendBrodcastDeleteReceiver(context: Context) {
        val intent = Intent("DELETE_COMMENT")
        context.sendBroadcast(intent)

    }
    /**
     * Looks up the row's four views once, when the row is inflated, so binding does not search the
     * layout again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val btnDelete: ImageView = itemView.findViewById(R.id.btnDelete)
        var txtComment: TextView = itemView.findViewById(R.id.txtComment)
        var textUsername: TextView = itemView.findViewById(R.id.txtUserName)
        val root: CardView = itemView.findViewById(R.id.root)

    }
}
