/*
 * Holds the state a card reading shares between its threads and step runnables, along with the
 * calls they use on the card. Card access is layered: transfer frames one CCID message and checks
 * the reader's status, and command sends an APDU through it and demands 9000. ReadFile selects a
 * file, reads it in chunks, optionally gets its signature and wraps the bytes into one reader
 * answer with ccidAnswer. The card is powered on by the first select. startReading must run before
 * the steps, since it creates the log, the uniqueId and both threads.
 */
package fr.lorverio.qthdriver.screens.home

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.AttributeSet
import android.util.Base64
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import cardreader.CardReader
import com.auth0.android.authentication.storage.CredentialsManager
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import fr.lorverio.qthdriver.R
import fr.lorverio.qthdriver.models.ApplicationIdentification
import fr.lorverio.qthdriver.models.DataCard
import fr.lorverio.qthdriver.models.Identification
import fr.lorverio.qthdriver.network.Webservices
import fr.lorverio.qthdriver.utils.Convert
import fr.lorverio.qthdriver.utils.Loader
import fr.lorverio.qthdriver.utils.SharedPreferencesUtils
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import kotlin.math.roundToInt

/**
 * Reads the driver card in the card reader: its identification first (ReaderStartThread),
 * then, once a card other than the user's is accepted, every file of both generations
 * (readCardThread, ReaderActivityKotlinStartThread), which FinishReadingTask writes to the card file. The
 * reader is a CCID device (cardreader.CardReader); this screen talks to the card in APDUs through it.
 * A failed read goes back to "insert the card"; touching the card picture reads again.
 */
class ReaderActivityKotlin : AppCompatActivity() {

    companion object {
        // The files of a driver card (EU tachograph, Annex 1B and 1C), by file id
        const val FILE_ICC = "0002"
        const val FILE_IC = "0005"
        const val FILE_TACHO_Application_Identifier = "0501"
        const val FILE_TACHO_Card_Certificate = "C100"
        const val FILE_TACHO_CA_Certificate = "C108"
        const val FILE_TACHO_Identification = "0520"
        const val FILE_TACHO_Card_Download = "050E"
        const val FILE_TACHO_Driving_Licence_Info = "0521"
        const val FILE_TACHO_Events_Data = "0502"
        const val FILE_TACHO_Faults_Data = "0503"
        const val FILE_TACHO_Driver_Activity_Data = "0504"
        const val FILE_TACHO_Vehicles_Used = "0505"
        const val FILE_TACHO_Places = "0506"
        const val FILE_TACHO_Current_Usage = "0507"
        const val FILE_TACHO_Control_Activity_Data = "0508"
        const val FILE_TACHO_Specific_Conditions = "0522"
        const val FILE_TACHO_VehicleUnits_Used = "0523"
        const val FILE_TACHOG2_Gnss_Places = "0524"
        /**
         * Same id as FILE_TACHO_Card_Certificate; ReadFile tells them apart only by the aid it
         * selects first.
         */
        const val FILE_TACHOG2_CardMA_Certificate = "C100"
        const val FILE_TACHOG2_CardSignCertificate = "C101"
        const val FILE_TACHOG2_Link_Certificat = "C109"

        /**
         * Both the sender and the receiver use this action; the receiver is registered as not
         * exported and the sender names this package.
         */
        const val ACTION_SYNCHRONISATION = "fr.lorverio.qthdriver.SYNCHRONISATION_ACTIVITES"

        /** The names (AID) of the tachograph applications: FF "TACHO" and FF "SMRDT" (second generation). */
        private val APPLICATIONS = mapOf("TACHO" to "FF544143484F", "SMRDT" to "FF534D524454")

        /** Bytes asked by each READ BINARY. */
        private const val CHUNK = 200

        fun SETSTATE(activity: ReaderActivityKotlin, state: State) {
            activity.textViewState?.setText(state.text)
        }
    }

    enum class State(val text: Int) {
        use_driver_card(R.string.reader_use_driver_card),
        reading(R.string.state_reading)
    }

    // What the reading threads and their steps share
    var status = ""
    /**
     * Replaced by startReading; the step runnables append to it and save it whole.
     */
    var log = ReadingLog()
    /**
     * Every reading's log lives under reading_logs, one child per uniqueId.
     */
    val databaseRef: DatabaseReference = FirebaseDatabase.getInstance().getReference("reading_logs")
    /**
     * Also tags the sync broadcast, so only this reading's receiver reacts.
     */
    var uniqueId = UUID.randomUUID().toString()
    var progressBar: ReaderProgressBar? = null
    var textViewState: TextView? = null
    var imageViewState: ImageView? = null
    var btnBack: View? = null
    /**
     * IdentificationReadTask reads it with !!, so it must be set before that task runs.
     */
    var identification: Identification? = null
    lateinit var applicationIdentification: ApplicationIdentification
    var resultData = ""
    var fileName: String? = null
    var fileNameWithOutExtention: String? = null
    var file: File? = null
    var fileJson: File? = null
    var scanMode = false
    var isNewCard = false
    var startThread: Thread? = null
    var readCardThread: Thread? = null
    /**
     * Holds 1 until the other-card dialog has been shown for this reading, then 2.
     */
    var index = 1
    var dialogConfirmationEnvoie: Dialog? = null
    val loader: Loader = Loader.getInstance()
    val api: Webservices by lazy { Webservices.create() }

    /**
     * When false, the next select powers the card on first; a missing card or PowerOff clears it.
     */
    private var powered = false
    /**
     * Sequence number of the last CCID message, kept in 0..255.
     */
    private var seq = 0
    private var downloadTime = 0L

    /** This reading's sync broadcast: sends the card file (api/TachoFile) and the activities (fileJson) to the activity cloud. */
    private val synchronisationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts carrying another uniqueId, including one from an earlier reading of this
            // screen, are ignored.
            if (intent?.getStringExtra("uniqueId") != uniqueId) return
            sendFile()
            loader.show(this@ReaderActivityKotlin)
            // The card file goes through sendFile, while the activities export starts through
            // SendFileJsonCallback.
            CredentialsManager(this@ReaderActivityKotlin).getCredentials(SendFileJsonCallback(this@ReaderActivityKotlin))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reader)
        progressBar = findViewById(R.id.progressBar)
        textViewState = findViewById(R.id.textViewState)
        imageViewState = findViewById(R.id.imageViewState)
        btnBack = findViewById(R.id.btnBack)
        btnBack!!.setOnClickListener { finish() }
        // A touch restarts the reading only while neither thread is running.
        imageViewState!!.setOnClickListener {
            if (startThread?.isAlive != true && readCardThread?.isAlive != true) startReading()
        }
        // Registered for the screen's whole life and released in onDestroy.
        ContextCompat.registerReceiver(this, synchronisationReceiver, IntentFilter(ACTION_SYNCHRONISATION),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        startReading()
    }

    override fun onDestroy() {
        unregisterReceiver(synchronisationReceiver)
        super.onDestroy()
    }

    /** Starts a new reading (and its log): the identification, which then starts readCardThread. */
    private fun startReading() {
        // The new log and uniqueId are in place before the new threads start.
        log = ReadingLog()
        uniqueId = UUID.randomUUID().toString()
        index = 1
        btnBack!!.isEnabled = false
        SETSTATE(this, State.reading)
        // A Thread can be started only once, so every reading builds fresh ones; readCardThread is
        // left unstarted for IdentificationReadTask.
        readCardThread = ReaderActivityKotlinStartThread(this)
        startThread = ReaderStartThread(this).apply { start() }
    }

    // ---- the card, through the reader

    /** One CCID exchange: a PC_to_RDR message of [type] with [data]; returns the answer's data. */
    private fun transfer(type: Int, data: ByteArray): ByteArray {
        seq = (seq + 1) and 0xFF
        val message = ByteArray(10 + data.size)
        message[0] = type.toByte()
        // Length goes in bytes 1 to 4, least significant first: 300 bytes gives 2C 01 00 00.
        for (i in 0..3) message[1 + i] = (data.size shr (8 * i)).toByte()
        message[6] = seq.toByte()
        data.copyInto(message, 10)
        val answer = CardReader.transfer(message)
        // The low two bits give the card state, and 2 means no card. ChangeDirectoryTACHO_G2
        // matches the exact text thrown here, so both must stay equal.
        val iccStatus = answer[7].toInt() and 0x03
        if (iccStatus == 2) {
            powered = false
            throw Exception("NO CARD DETECTED")
        }
        // Bit 0x40 marks a failed command; byte 8 holds the reader's error code, printed in hex.
        if (answer[7].toInt() and 0x40 != 0) throw Exception("Erreur du lecteur %02X".format(answer[8]))
        // Drops the 10-byte header, keeping only the card's bytes.
        return answer.copyOfRange(10, answer.size)
    }

    /** Sends the APDU [apdu] (hex) to the card; returns its answer's data, the status being 9000. */
    private fun command(apdu: String): ByteArray {
        val answer = transfer(0x6F, Convert.hexStringToByteArray(apdu))
        // The answer must end with two status bytes; one shorter than 2 bytes throws from
        // copyOfRange.
        val sw = hex(answer.copyOfRange(answer.size - 2, answer.size))
        if (sw != "9000") throw Exception("La carte répond $sw à $apdu")
        return answer.copyOfRange(0, answer.size - 2)
    }

    /**
     * Two upper-case digits per byte, negatives included: bytes 0x0A and -1 give "0AFF".
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }

    private fun powerOn() {
        transfer(0x62, ByteArray(0))
        powered = true
    }

    fun PowerOff() {
        try {
            transfer(0x63, ByteArray(0))
        } catch (e: Exception) {
        }
        // Cleared even when the exchange failed, so the next select powers on again.
        powered = false
    }

    private fun selectApplication(aid: String) {
        if (!powered) powerOn()
        // getValue throws for any name not in APPLICATIONS, so only TACHO and SMRDT are accepted.
        command("00A4040C06" + APPLICATIONS.getValue(aid))
    }

    fun ChangeDirectoryTACHO() = selectApplication("TACHO")

    /** False when the card has no second-generation application. */
    fun ChangeDirectoryTACHO_G2(): Boolean = try {
        selectApplication("SMRDT")
        true
    } catch (e: Exception) {
        // A missing card must still stop the reading; any other failure only means no second
        // generation.
        if (e.message == "NO CARD DETECTED") throw e
        false
    }

    /**
     * Reads [length] bytes of the file [fileId] of the application [aid] (of the card itself for ICC
     * and IC) and, when [tacho], its signature: the card hashes the file and signs the hash. The
     * answer's resultData is framed as one reader answer (CCID header, the bytes, 9000).
     */
    fun ReadFile(fileId: String, length: Int, tacho: Boolean, aid: String = "TACHO"): DataCard {
        if (fileId == FILE_ICC || fileId == FILE_IC) {
            if (!powered) powerOn()
            command("00A4000C023F00")
        } else {
            selectApplication(aid)
        }
        command("00A4020C02$fileId")
        val data = StringBuilder()
        // Compares hex digits with twice the byte length. For 450 bytes the reads ask for 200 at
        // offset 0, 200 at 200 and 50 at 400.
        while (data.length < 2 * length) {
            val offset = data.length / 2
            // Offset is four hex digits and count is two: offset 400 with count 50 gives "019032".
            data.append(hex(command("00B0%04X%02X".format(offset, minOf(CHUNK, length - offset)))))
        }
        // seq here is that of the last read, reused in the framed header.
        val dataCard = DataCard(ccidAnswer(data.toString(), seq))
        dataCard.fileId = fileId
        dataCard.dataLength = "%04X".format(length)
        if (tacho) {
            command("802A9000")
            // The final byte of the command depends on the generation: 00 for SMRDT, 80 otherwise.
            val signature = command("002A9E9A" + if (aid == "SMRDT") "00" else "80")
            dataCard.signatureDataLength = "%04X".format(signature.size)
            dataCard.resultSignatureData = hex(signature)
        }
        return dataCard
    }

    /** Writes [time] (epoch seconds) as the card's last download in each of its applications. */
    fun SetDownloadTime(time: Long): Boolean {
        // Stored first, since getDateTimeToHexa builds the written bytes from this field.
        downloadTime = time
        var written = false
        // Each application is tried in turn, and a failure in one is ignored. The result is true
        // if at least one write succeeded.
        for (aid in APPLICATIONS.keys) {
            try {
                selectApplication(aid)
                command("00A4020C02$FILE_TACHO_Card_Download")
                command("00D6000004" + getDateTimeToHexa())
                written = true
            } catch (e: Exception) {
            }
        }
        return written
    }

    /** The last download time written to the card, as the card file holds it (4 bytes, hex). */
    fun getDateTimeToHexa() = "%08X".format(downloadTime)

    // ---- the files

    /** Writes the card file [fileName] with [data] (hex) in the app's files. */
    fun createUpdateFile(fileName: String?, data: String?) {
        // Sets file, which sendFile later reads; a null name or data throws.
        file = File(filesDir, fileName!!).apply { writeBytes(Convert.hexStringToByteArray(data!!)) }
    }

    /** Writes the activities export [json] of the user [email] as [fileName]; null when it can't. */
    fun createFileJson(fileName: String, json: String, @Suppress("UNUSED_PARAMETER") email: String): File? = try {
        File(filesDir, fileName).apply { writeText(json) }
    } catch (e: IOException) {
        null
    }

    fun sendSyncronisationActivitiesBrodcast() {
        // setPackage keeps the broadcast within this app, and uniqueId lets the receiver pick out
        // this reading.
        sendBroadcast(Intent(ACTION_SYNCHRONISATION).setPackage(packageName).putExtra("uniqueId", uniqueId))
    }

    /**
     * Sends the card file to the server (api/TachoFile) through SendFileCallback, after asking
     * (dialogConfirmationEnvoie, which stays up to try again until it is sent) when the
     * dispatcher-file pop-up setting is on.
     */
    fun sendFile() {
        // file must have been written by createUpdateFile and fileName set; otherwise !! throws.
        val bytes = file!!.readBytes()
        val fileChecksum = hex(MessageDigest.getInstance("SHA-256").digest(bytes))
        val fileBase64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        val nameFile = fileName!!
        val send = View.OnClickListener {
            loader.show(this)
            CredentialsManager(this).getCredentials(SendFileCallback(this, fileChecksum, fileBase64, nameFile))
        }
        // With the pop-up setting off, the upload starts at once and no dialog is built.
        if (!SharedPreferencesUtils.isPopupShowDispatcherFile()) return send.onClick(null)
        dialogConfirmationEnvoie = Dialog(this).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_confirmation_envoie)
            findViewById<View>(R.id.btnOui)!!.setOnClickListener(send)
            // No only closes the dialog; the file is not sent.
            findViewById<View>(R.id.btnNon)!!.setOnClickListener { dismiss() }
            show()
        }
    }

    fun startMainActivity() {
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }
}

/** The reading progress bar, 0 to 100. */
class ReaderProgressBar(context: Context, attrs: AttributeSet?) : ProgressBar(context, attrs) {
    fun setProgress(progress: Float, animate: Boolean) = setProgress(progress.roundToInt(), animate)
}

/** The log of one card reading, kept in the reading-log database under the reading's uniqueId. */
class ReadingLog {
    var startDate = ""
    var endDate = ""
    val readingCardSteps = ArrayList<String>()
    val messages = ArrayList<String>()
    val sendMessages = ArrayList<String>()
    var responseCodeTFD: String? = null
}

/** [data] (hex) as one reader answer: 10-byte CCID header (80, length, slot 0, [seq], 00 00 00), data, 9000. */
internal fun ccidAnswer(data: String, seq: Int): String {
    // The length counts the data bytes plus the two status bytes: 194 data bytes give 196, written
    // C4 00 00 00.
    val length = data.length / 2 + 2
    return "80" + (0..3).joinToString("") { "%02X".format((length shr (8 * it)) and 0xFF) } +
            "00" + "%02X".format(seq and 0xFF) + "000000" + data + "9000"
}

// The identification read's placeholders (the others are in ReaderEmptyFiles.kt)
val emptyICCDataCard get() = getEmptyICCDataCard()
val emptyICDataCard get() = getEmptyICDataCard()
/**
 * Each of these is a getter, so emptyFile is called again on every access. The lengths match those
 * in IdentificationReadTask: 194, 10 and 143.
 */
val emptyTachographCardCertificate get() = emptyFile(ReaderActivityKotlin.FILE_TACHO_Card_Certificate, 194)
val emptyTachographCaCertificate get() = emptyFile(ReaderActivityKotlin.FILE_TACHO_CA_Certificate, 194)
val emptyTachographApplicationIdentification
    get() = emptyFile(ReaderActivityKotlin.FILE_TACHO_Application_Identifier, 10, SIGNATURE_G1)
val emptyTachographIdentification
    get() = emptyFile(ReaderActivityKotlin.FILE_TACHO_Identification, 143, SIGNATURE_G1)
