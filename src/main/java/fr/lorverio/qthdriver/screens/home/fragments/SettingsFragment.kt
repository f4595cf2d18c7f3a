package fr.lorverio.qthdriver.screens.home.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.StradaApp
import fr.lorverio.qthdriver.screens.home.MainActivity
import fr.lorverio.qthdriver.screens.infos_personnelles.InfoPersonnellesActivity
import fr.lorverio.qthdriver.screens.mon_abonnement.MonAbonnementActivity
import fr.lorverio.qthdriver.screens.paiement.OdooActivity
import fr.lorverio.qthdriver.utils.RealmManager
import fr.lorverio.qthdriver.utils.SharedPreferencesUtils

/**
 * Night start and end, notification time, time mode and dispatcher-file pop-up, each showing its
 * stored value; the user's screens (personal info, subscription) and the user's comments.
 */
class SettingsFragment : Fragment() {

    private val commentsReceiver = CommentsReceiver()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        for (id in intArrayOf(R.id.imgLogo, R.id.dropdown, R.id.rlIcon, R.id.btnReadCard, R.id.floatingActionButtonSettings)) {
            (activity as MainActivity).findViewById<View>(id).visibility = View.GONE
        }

        val txtNightStart = view.findViewById<AppCompatTextView>(R.id.txtNightStart)
        txtNightStart.text = SharedPreferencesUtils.getNightStart()
        txtNightStart.setOnClickListener(NightStartClickListener(this))
        val txtNightEnd = view.findViewById<AppCompatTextView>(R.id.txtNightEnd)
        txtNightEnd.text = SharedPreferencesUtils.getNightend()
        txtNightEnd.setOnClickListener(NightEndClickListener(this))
        val txtHeureNotification = view.findViewById<AppCompatTextView>(R.id.txtHeureNotification)
        txtHeureNotification.text = SharedPreferencesUtils.getHeureNotification()
        txtHeureNotification.setOnClickListener(NotificationTimeClickListener(this))

        // The stored values are shown before the listeners are set, so showing them stores nothing.
        val radioTimeMode = view.findViewById<RadioGroup>(R.id.radioTimeMode)
        radioTimeMode.check(if (SharedPreferencesUtils.isTimeModeHHMM()) R.id.radioHHMM else R.id.radioDecimal)
        radioTimeMode.setOnCheckedChangeListener(TimeModeCheckedListener)
        val switchDispatcherFile = view.findViewById<SwitchCompat>(R.id.switchDispatcherFile)
        switchDispatcherFile.isChecked = SharedPreferencesUtils.isPopupShowDispatcherFile()
        switchDispatcherFile.setOnCheckedChangeListener(DispatcherFileCheckedListener)

        val user = StradaApp.getInstance()!!.user
        view.findViewById<View>(R.id.btnInfosPersonnelles).setOnClickListener {
            startActivity(Intent(activity, InfoPersonnellesActivity::class.java)
                .putExtra("numeroCarte", user.cardNumber)
                .putExtra("userName", user.name.replace(";", " ")))
        }
        view.findViewById<View>(R.id.btnMonAbonnement).setOnClickListener {
            startActivity(Intent(activity, MonAbonnementActivity::class.java))
        }
        view.findViewById<View>(R.id.btnAbonnementEnLigne).setOnClickListener {
            startActivity(Intent(activity, OdooActivity::class.java))
        }

        // The list follows RealmManager's records of the user's comments.
        val comments = view.findViewById<RecyclerView>(R.id.recyclerComments)
        comments.layoutManager = LinearLayoutManager(activity)
        RealmManager.open()
        comments.adapter = RecyclerCommentsAdapter(RealmManager.loadComments(user.email))
        RealmManager.close()
        val filter = IntentFilter("SYNCHRONIZE_DATA_COMMENTS")
        filter.addAction("DELETE_COMMENT")
        ContextCompat.registerReceiver(requireContext(), commentsReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onDestroyView() {
        requireContext().unregisterReceiver(commentsReceiver)
        super.onDestroyView()
    }

    /**
     * The comments adapter broadcasts after an edit or a deletion: the list is shown again.
     */
    inner class CommentsReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            view?.findViewById<RecyclerView>(R.id.recyclerComments)?.adapter?.notifyDataSetChanged()
        }
    }
}
