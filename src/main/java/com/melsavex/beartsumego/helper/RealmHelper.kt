/*
 * Keeps the app's Realm database work in one singleton. It copies a bundled database on first
 * start, seeds categories, books and exercises from SGF assets, and rewrites exercise content in
 * numbered batches. It also stores records, stamps, purchases, wrong answers and the daily pool of
 * three exercises. Database access goes through getRealm, which opens one configuration at schema
 * version 5 with IKTMigration. List queries mostly return detached copies, single lookups return
 * managed objects, and the write helpers save with copyToRealmOrUpdate, so they accept either.
 * copyDbFile must run before the first getRealm, because opening Realm creates the file and the
 * copy is then skipped.
 */
package com.melsavex.beartsumego.helper

import android.content.Context
import android.util.Log
import androidx.preference.PreferenceManager
import com.melsavex.beartsumego.constant.Color
import com.melsavex.beartsumego.constant.Constants
import com.melsavex.beartsumego.constant.ExerciseType
import com.melsavex.beartsumego.constant.PurchaseState
import com.melsavex.beartsumego.model.Book
import com.melsavex.beartsumego.model.Category
import com.melsavex.beartsumego.model.Exam
import com.melsavex.beartsumego.model.Exercise
import com.melsavex.beartsumego.model.LastWrongAnswer
import com.melsavex.beartsumego.model.PurchaseHistory
import com.melsavex.beartsumego.model.Record
import com.melsavex.beartsumego.model.Sgf
import com.melsavex.beartsumego.model.StampRecord
import com.melsavex.beartsumego.model.TodaysExPool
import io.realm.DynamicRealm
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmMigration
import io.realm.Sort
import io.realm.kotlin.where
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import me.mattak.moment.Moment

object RealmHelper {

    /**
     * This name is used twice: as the asset that gets copied and as the file checked in the files
     * directory. The builder in getConfig sets no file name, so this only works while it matches
     * the name Realm uses by default.
     */
    private val DB_NAME = "default.realm"

    /**
     * Looks in the app's files directory, which is where a RealmConfiguration built without an
     * explicit directory keeps its file.
     */
    private fun checkDataBaseExists(context: Context): Boolean {
        val dbPath = context.filesDir.absolutePath + "/" + DB_NAME
        return File(dbPath).exists()
    }

    /**
     * The copy happens only when no database file exists yet, so an existing user database is not
     * replaced. An IOException from opening the asset or writing the file is rethrown as an Error,
     * which ends the app instead of letting it start on an empty database.
     */
    fun copyDbFile(context: Context) {
        if (!checkDataBaseExists(context)) {
            try {
                // A fresh configuration is built here so the destination directory and file name
                // are exactly the ones Realm will later open.
                copyDataBaseFromAsset(context, getConfig())
            } catch (e: IOException) {
                throw Error("Error copying database")
            }
        }
    }

    /**
     * Streams the asset into the Realm file in 1024-byte chunks, overwriting whatever is at that
     * path.
     */
    private fun copyDataBaseFromAsset(context: Context, configuration: RealmConfiguration) {

        val myInput = context.assets.open(DB_NAME)

        val dbPath = File(configuration.realmDirectory, configuration.realmFileName)
        val myOutput = FileOutputStream(dbPath)

        // transfer byte to input file to output file
        val buffer = ByteArray(1024)
        // read returns the number of bytes put into the buffer, or -1 at end of stream, and that
        // ends the loop. A final partial chunk, say 300 bytes, writes only those 300 bytes because
        // write is given length rather than the buffer size.
        var length = myInput.read(buffer)
        while (length > 0) {
            myOutput.write(buffer, 0, length)
            length = myInput.read(buffer)
        }

        // The output is flushed and closed before the input so the database file is complete on
        // disk before anything opens it.
        myOutput.flush()
        myOutput.close()
        myInput.close()
    }

    /**
     * This must stay above config. Object properties initialise top to bottom, and getConfig reads
     * migration, which would still be null if config were initialised first.
     */
    private val migration = IKTMigration()

    /**
     * This single configuration backs every getRealm call, so all instances share one schema
     * version and migration.
     */
    private val config = getConfig()

    /**
     * A file at schema version 4 or lower is upgraded by IKTMigration.migrate before the first
     * instance opens. Each call builds a new configuration object; because the equals override in
     * IKTMigration makes any two of its instances equal, configurations built by separate calls
     * still compare as the same.
     */
    private fun getConfig(): RealmConfiguration {
        return RealmConfiguration.Builder()
                .schemaVersion(5)
                .migration(migration)
                .build()
    }

    /**
     * Each call asks Realm for an instance of the shared configuration. Managed objects returned
     * by the lookup methods are tied to the instance of the thread that fetched them and must be
     * changed inside a transaction of that instance.
     */
    fun getRealm(): Realm {
        return Realm.getInstance(config)
    }

    /**
     * category
     */
    fun addCategories() {
        // The list position sets the difficulty and pairs each name key with the description key
        // at the same index. For example, index 2 gives "advanced_tsumego", "advanced_desc" and
        // difficulty 3. All three categories are written in one transaction.
        val names = listOf("beginner_tsumego", "intermediate_tsumego", "advanced_tsumego")
        val descs = listOf("beginner_desc", "intermediate_desc", "advanced_desc")
        val realm = getRealm()
        realm.beginTransaction()
        for ((i, name) in names.withIndex()) {
            val difficulty = i + 1
            // createObject is given the key value up front, the form Realm requires for a type
            // with a primary key. The value comes from Category.incrementID().
            val category = realm.createObject(Category::class.java, Category.incrementID())
            category.name = name
            category.desc = descs[i]
            category.exerciseType = ExerciseType.Tsumego.rawValue
            category.difficulty = difficulty
        }
        realm.commitTransaction()
    }

    /**
     * Detached copies, so callers can keep and read them without a transaction, and later writes
     * do not change them.
     */
    fun getAllCategories(): List<Category> {
        val realm = getRealm()
        return realm.copyFromRealm(realm.where<Category>().findAll())
    }

    /**
     * Returns a managed object or null. Unlike the list getters, this result is live and any
     * change to it must happen inside a transaction.
     */
    fun getCategory(id: Int): Category? {
        return getRealm().where<Category>().equalTo("id", id).findFirst()
    }

    /**
     * exercise
     */
    fun getExercise(id: Int): Exercise? {
        // Returns the managed exercise or null. getTodaysExercise uses this per stored id and
        // drops ids that no longer resolve.
        return getRealm().where<Exercise>().equalTo("id", id).findFirst()
    }

    /**
     * A file name can belong to several exercises, so this returns every match as a detached copy.
     * The modify methods rely on that to update each of them.
     */
    fun getExercise(fileName: String): List<Exercise> {
        val realm = getRealm()
        return realm.copyFromRealm(realm.where<Exercise>().equalTo("fileName", fileName).findAll())
    }

    /**
     * Returns every exercise in one book and level regardless of lock or solved state, unsorted.
     * addExerciseVer1_1 uses this to find what to delete.
     */
    fun getExercises(book: Book, level: Int): List<Exercise> {
        val realm = getRealm()
        return realm.copyFromRealm(realm.where<Exercise>().equalTo("book.id", book.id)
                .and().equalTo("level", level)
                .findAll())
    }

    /**
     * Returns only exercises still locked in that book and level. testUnlockAll feeds these
     * straight into unlockExercises.
     */
    fun getLockedExercises(book: Book, level: Int): List<Exercise> {
        val realm = getRealm()
        return realm.copyFromRealm(realm.where<Exercise>().equalTo("book.id", book.id)
                .and().equalTo("level", level)
                .and().equalTo("unlocked", false)
                .findAll())
    }

    /**
     * Sorted by noInBook so callers see the book's order. createTodaysExPool collects these per
     * book and level when a scope is set.
     */
    fun getUnlockedExercises(book: Book, level: Int): List<Exercise> {
        val realm = getRealm()
        return realm.copyFromRealm(
                realm.where<Exercise>().equalTo("book.id", book.id)
                        .and().equalTo("level", level)
                        .and().equalTo("unlocked", true)
                        .sort("noInBook", Sort.ASCENDING)
                        .findAll())
    }

    /**
     * This works for a managed exercise or a detached copy. The flags change inside the
     * transaction, and copyToRealmOrUpdate writes a copy back under its primary key. updatedDate
     * is set to the moment of the call.
     */
    fun setExerciseSolved(exercise: Exercise) {
        val realm = getRealm()
        realm.executeTransaction {
            exercise.solved = true
            exercise.updatedDate = Date()
            realm.copyToRealmOrUpdate(exercise)
        }
    }

    /**
     * Both flags are required, so an exercise that was solved and later locked is not counted.
     */
    fun getSolvedExercises(book: Book, level: Int): List<Exercise> {
        val realm = getRealm()
        return realm.copyFromRealm(realm.where<Exercise>().equalTo("book.id", book.id)
                .and().equalTo("level", level)
                .and().equalTo("solved", true)
                .and().equalTo("unlocked", true)
                .findAll())
    }

    /**
     * Returns unlocked exercises across every book and level. Rows without a book are excluded.
     * createTodaysExPool uses this when no scope is saved.
     */
    fun getUnlockedExercises(): List<Exercise> {
        val realm = getRealm()
        return realm.copyFromRealm(realm.where<Exercise>().equalTo("unlocked", true)
                .and().isNotNull("book")
                .findAll())
    }

    /**
     * Each exercise gets its own transaction, so a failure part way leaves the earlier ones
     * unlocked. An empty list does nothing. This accepts detached copies such as those from
     * getLockedExercises.
     */
    fun unlockExercises(exercises: List<Exercise>) {
        val realm = getRealm()
        for (exercise in exercises) {
            realm.executeTransaction {
                exercise.unlocked = true
                exercise.updatedDate = Date()
                realm.copyToRealmOrUpdate(exercise)
            }
        }
    }

    /**
     * The mirror of unlockExercises. Each exercise is saved separately and gets a new updatedDate.
     */
    fun lockExercises(exercises: List<Exercise>) {
        val realm = getRealm()
        for (exercise in exercises) {
            realm.executeTransaction {
                exercise.unlocked = false
                exercise.updatedDate = Date()
                realm.copyToRealmOrUpdate(exercise)
            }
        }
    }

    /**
     * 1. まだ存在しない場合、デイリープールを新規作成
     * 2. 存在するがTodays = []の場合、デイリープールを削除
     * 3. 1→2→1のように、Todays = [] になる場合も考えられるため、再チェック
     * 4. デイリープールが存在し、Todays != [] の場合は、一致チェック
     *  4-1. 一致 → 何もしない
     *  4-2. 不一致 → updateTodaysExPool() でデイリープールを更新
     *  4-3. デイリープールが二つ存在する場合 → 古い方を削除し、残った方を使う
     */
    fun getTodaysExercise(context: Context): List<Exercise> {
        /**
         * デイリープールの取得
         */
        var pool = getTodaysExPool()
        // With no pool stored, a new one dated today is built from the unlocked exercises.
        if (pool == null) {
            pool = createTodaysExPool(context, true)
        } else {
            // A pool whose today list is empty is deleted, and the next stored pool is read,
            // because more than one pool can exist. The loop ends at the first pool that has ids,
            // or when none are left.
            while (pool != null && pool.todaysList.isEmpty()) {
                removeTodaysExPool(pool)
                pool = getTodaysExPool()
            }
            if (pool == null) {
                pool = createTodaysExPool(context, true)
            }
        }
        if (pool == null) {
            return emptyList() // exerciseがunlockされていない場合
        }

        /**
         * 出題問題の取得と、デイリープールの一致チェック
         */
        val list = mutableListOf<Exercise>()

        // Only year, month and day are compared, in the device's default zone and locale. The time
        // of day in pool.date does not matter: a pool advanced at 23:50 still matches until local
        // midnight.
        val todaysTimeZone = TimeZone.getDefault()
        val todaysLocale = Locale.getDefault()
        val matchPoolDate = Moment(pool.date, todaysTimeZone, todaysLocale)
        val todaysDate = Moment()

        if (matchPoolDate.year == todaysDate.year && matchPoolDate.month == todaysDate.month && matchPoolDate.day == todaysDate.day) {
            // デイリープールの日付が一致
            val exIds = pool.todaysList.split(",")
            for (exId in exIds) {
                if (exId.isNotEmpty()) {
                    val exercise = getExercise(exId.toInt())
                    if (exercise != null) {
                        list.add(exercise)
                    }
                }
            }

        } else {
            // デイリープールの日付が不一致 today != poolDate
            val poolAll = getAllTodaysExPool()

            // With two pools, the lower id is deleted and the remaining one is served as it is,
            // without advancing. With one pool, its lists move forward and its date becomes now,
            // so the next call on the same day takes the matching branch. Any other count yields
            // an empty result.
            pool = if (poolAll.size == 2) {
                val olderPool = poolAll[0]
                removeTodaysExPool(olderPool)
                getTodaysExPool()
            } else if (poolAll.size == 1) {
                updateTodaysExPool(poolAll[0])
            } else {
                null
            }
            if (pool != null) {
                // Parses the ids of the pool that was kept or advanced, in the same way as the
                // matching branch.
                val exIds = pool.todaysList.split(",")
                for (exId in exIds) {
                    val exercise = getExercise(exId.toInt())
                    if (exercise != null) {
                        list.add(exercise)
                    }
                }
            }
        }

        return list
    }

    /**
     * 指定した問題集で最後に間違えた問題を、レベル順・問題集内の番号順に並べて返す
     */
    fun getLastWrongExercises(book: Book): List<Exercise> {
        // Wrong answers are sorted into three buckets by exercise level, so each answer here needs
        // a linked exercise with level 1, 2 or 3, or the !! or the index fails.
        val lastWrongAnswers = getLastWrongAnswers(book)

        val lastWrongByLevel: MutableList<MutableList<LastWrongAnswer>> = mutableListOf(mutableListOf(), mutableListOf(), mutableListOf())
        val exercisesByLevel: MutableList<MutableList<Exercise>> = mutableListOf(mutableListOf(), mutableListOf(), mutableListOf())
        for (answer in lastWrongAnswers) {
            val ex = answer.exercise!!
            lastWrongByLevel[ex.level - 1].add(answer)
        }

        // This is an insertion sort by noInBook within each level. For answers at one level with
        // noInBook 5, 2, 9: 5 starts the list, 2 is smaller than 5 and goes in front, and 9 beats
        // none so it is appended. The result is 2, 5, 9.
        for ((level, answers) in lastWrongByLevel.withIndex()) {
            for (answer in answers) {
                if (exercisesByLevel[level].size == 0) {
                    exercisesByLevel[level].add(answer.exercise!!)
                    continue
                }

                // Each insert is followed by break because the list is being iterated while it
                // grows. The last-index check appends a number not smaller than any present, so
                // equal numbers keep their arrival order.
                for ((index, ex) in exercisesByLevel[level].withIndex()) {
                    if (answer.exercise!!.noInBook < ex.noInBook) {
                        exercisesByLevel[level].add(index, answer.exercise!!)
                        break
                    }

                    if (index == exercisesByLevel[level].size - 1) {
                        exercisesByLevel[level].add(answer.exercise!!)
                        break
                    }
                }
            }

        }

        // Joins level 1, then level 2, then level 3. This gives the order the doc comment
        // describes.
        return exercisesByLevel[0] + exercisesByLevel[1] + exercisesByLevel[2]
    }

    /**
     * Locks every unlocked exercise that belongs to a book and is not marked initial. Exercises
     * loaded as initial stay open. The two equalTo calls without and() are still combined with
     * AND.
     */
    fun testLockExercisesWithoutInitial() {
        val realm = getRealm()
        val exercises = realm.copyFromRealm(realm.where<Exercise>()
                .equalTo("initial", false)
                .equalTo("unlocked", true)
                .and().isNotNull("book")
                .findAll())
        lockExercises(exercises)
    }

    fun removeExercise(exercise: Exercise) {
        val realm = getRealm()
        // The exercise may be a detached copy (getExercises gives those), so the stored one is
        // deleted. Its sgf is read before the delete because a deleted exercise can no longer be
        // read. Every exercise passed in must have an sgf.
        val stored = realm.where<Exercise>().equalTo("id", exercise.id).findFirst()!!
        val sgf = stored.sgf!!
        realm.executeTransaction {
            stored.deleteFromRealm()
            sgf.deleteFromRealm()
        }
    }

    /**
     * Rebuilds book 9. Every exercise at levels 1 to 3 is deleted together with its sgf, then the
     * three IntPack2 lists are loaded as category 2, not initial (so locked), version 4. Because
     * the old rows are gone first, noInBook restarts at 1 for each level. Book 9 must already
     * exist, for example through addBook9, or getBook(9)!! throws.
     */
    fun addExerciseVer1_1(context: Context) {

        val book = getBook(9)!!
        for (i in 1..3) {
            val exercises = getExercises(book, i)
            for (exercise in exercises) {
                removeExercise(exercise)
            }
        }

        testAddExerciseDefRealm(IntPack2Lev1, 2, 1, 9, false, 4, context)
        testAddExerciseDefRealm(IntPack2Lev2, 2, 2, 9, false, 4, context)
        testAddExerciseDefRealm(IntPack2Lev3, 2, 3, 9, false, 4, context)
    }

    /**
     * Exercises stored under "d9-13-35" receive the board content of asset "d9-18-193-3k" and take
     * over that file name, with modifiedVersion 9. After this, lookups by the old name find
     * nothing.
     */
    fun modifyExerciseVer1_1(context: Context) {

        val realm = getRealm()

        val fileName = "d9-18-193-3k"
        val sgfStr = readSgfFiles(listOf(fileName), context)[0]
        val newSgf = SgfConverter.strToSgf(sgfStr)
        // The bounds are recomputed from the new stones and move nodes, so the stored min and max
        // describe the replacement content rather than the old one.
        val minMaxXY = SgfConverter.findMinMaxXY(newSgf.ab, newSgf.aw, newSgf.nodesStr)
        val exercises = getExercise("d9-13-35")
        for (exercise in exercises) {
            // getExercise(fileName) returns detached copies, so this sgf is a copy as well. Both
            // objects are written back under their primary keys by copyToRealmOrUpdate inside the
            // transaction. An exercise without an sgf is skipped.
            val sgf = exercise.sgf
            if (sgf != null) {
                realm.executeTransaction {
                    sgf.abStr = newSgf.abStr
                    sgf.awStr = newSgf.awStr
                    sgf.advComment = newSgf.advComment
                    sgf.advTr = newSgf.advTr
                    sgf.nodesStr = newSgf.nodesStr
                    sgf.minX = minMaxXY.minX
                    sgf.maxX = minMaxXY.maxX
                    sgf.minY = minMaxXY.minY
                    sgf.maxY = minMaxXY.maxY
                    sgf.updatedDate = Date()
                    realm.copyToRealmOrUpdate(sgf)

                    exercise.modifiedVersion = 9
                    exercise.fileName = fileName
                    exercise.updatedDate = Date()
                    realm.copyToRealmOrUpdate(exercise)
                }
            }
        }

        // This batch also gets version 9. It goes through modifySgfWizVersion, which keeps each
        // exercise's file name.
        val fileNames = listOf(
                "21-051-1k",
                "f9-13-61",
                "2-136",
                "a14-22-26",
                "b27-13-45",
                "d23-22-c-3",
                "a6-9-7",
                "4-110",
                "f1-13-56",
                "5-d-5",
                "18-103-6k"
        )
        // Every file is read before any write. A missing asset therefore throws before any of
        // these exercises changes.
        val fileNameSgfs = readSgfFiles(fileNames, context)
        // fileNameSgfs[i] belongs to fileNames[i] because readSgfFiles returns results in input
        // order.
        for ((i, sgf) in fileNameSgfs.withIndex()) {
            modifySgfWizVersion(sgf, fileNames[i], 9)
        }
    }

    /**
     * Parses the SGF text, recomputes the bounds, then overwrites the board fields of the sgf of
     * each exercise stored under fileName and sets modifiedVersion. The file name itself stays as
     * it is. A name with no exercise changes nothing. Each exercise is saved in its own
     * transaction.
     */
    private fun modifySgfWizVersion(sgfStr: String, fileName: String, modifiedVersion: Int) {
        val realm = getRealm()
        val newSgf = SgfConverter.strToSgf(sgfStr)
        val minMaxXY = SgfConverter.findMinMaxXY(newSgf.ab, newSgf.aw, newSgf.nodesStr)
        val exercises = getExercise(fileName)
        for (exercise in exercises) {
            val sgf = exercise.sgf
            if (sgf != null) {
                realm.executeTransaction {
                    sgf.abStr = newSgf.abStr
                    sgf.awStr = newSgf.awStr
                    sgf.advComment = newSgf.advComment
                    sgf.advTr = newSgf.advTr
                    sgf.nodesStr = newSgf.nodesStr
                    sgf.minX = minMaxXY.minX
                    sgf.maxX = minMaxXY.maxX
                    sgf.minY = minMaxXY.minY
                    sgf.maxY = minMaxXY.maxY
                    sgf.updatedDate = Date()
                    realm.copyToRealmOrUpdate(sgf)

                    exercise.modifiedVersion = modifiedVersion
                    exercise.updatedDate = Date()
                    realm.copyToRealmOrUpdate(exercise)
                }
            }
        }
    }

    /**
     * modifiedVersion: 10
     */
    fun modifyExerciseVer1_2(context: Context) {
        // "d9-18-193-3k" here reaches the exercises renamed by modifyExerciseVer1_1, so that
        // method has to run first. Several entries, such as "21-051-1k" and "b29-13-49", are
        // rewritten again by later batches. Each batch overwrites every board field, so the batch
        // run last decides their content.
        val fileNames = listOf(
                "5-34", // 1
                "21-051-1k", // 2
                "b18-13-10", // 3
                "c6-22-b-8", // 4
                "c8-22-b-9-2", // 5
                "b29-13-49", // 6
                "d1-22-d-1", // 7
                "d2-22-d-2", // 8
                "d4-22-d-4", // 9
                "d9-18-193-3k", // 10
                "d13-22-e-2", // 11
                "5-d-30", // 12
                "d16-22-e-6", // 13
                "d25-22-c-6", // 14
                "d28-13-38", // 15
                "d17-22-e-8", // 16
                "d15-22-e-5", // 17
                "2-148", // 18
                "2-149", // 19
                "8-89-1k", // 20
                "4-8", // 21
                "4-30", // 22
                "m2-13-b-3" // 23

        )
        // Each SGF string is paired by index with its name, and each match is stamped version 10.
        val fileNameSgfs = readSgfFiles(fileNames, context)
        for ((i, sgf) in fileNameSgfs.withIndex()) {
            modifySgfWizVersion(sgf, fileNames[i], 10)
        }
    }

    /**
     * modifiedVersion: 11
     */
    fun modifyExerciseVer1_2_1(context: Context) {
        // "8-27-d" is rewritten again with version 14 in modifyExerciseVer1_2_4. "8-47-2k" is
        // rewritten again in modifyExerciseVer1_2_21 and modifyExerciseVer1_2_33, and "18-86-4k"
        // in modifyExerciseVer1_2_18.
        val fileNames = listOf(
                "8-27-d",
                "8-86-d",
                "8-28-d",
                "8-47-2k",
                "k16-13-105",
                "18-86-4k",
                "18-74-3k"
        )

        val fileNameSgfs = readSgfFiles(fileNames, context)
        for ((i, sgf) in fileNameSgfs.withIndex()) {
            modifySgfWizVersion(sgf, fileNames[i], 11)
        }
    }

    /**
     * modifiedVersion: 12
     */
    fun modifyExerciseVer1_2_2(context: Context) {
        // "d13-22-e-2", "d16-22-e-6" and "d2-22-d-2" were set to version 10 by
        // modifyExerciseVer1_2; run after it, this moves them to 12. "18-240-4k" is rewritten
        // again with version 26.
        val fileNames = listOf(
                "k18-13-101",
                "h2-13-65",
                "e11-13-55",
                "j1-22-g-1",
                "b7-13-5",
                "d13-22-e-2",
                "d16-22-e-6",
                "d24-22-c-5",
                "n17-27-1",
                "n58-22-o-18",
                "18-240-4k",
                "18-392-4k",
                "18-446-3k",
                "1-171",
                "5-3",
                "5-35",
                "5-e-21",
                "18-66-4k",
                "4-42",
                "d2-22-d-2",
                "2-83"
        )

        val fileNameSgfs = readSgfFiles(fileNames, context)
        for ((i, sgf) in fileNameSgfs.withIndex()) {
            modifySgfWizVersion(sgf, fileNames[i], 12)
        }
    }

    /**
     * modifiedVersion: 13
     */
    fun modifyExerciseVer1_2_3(context: Context) {
        // "5-d-2" comes back with version 32 in modifyExerciseVer1_2_28. A name with no stored
        // exercise just produces an empty lookup.
        val fileNames = listOf(
                "p87-22-p-23",
                "23-352-9k",
                "18-216-5k",
                "5-d-2",
                "18-101-6k",
                "18-29-5k",
                "n59-22-o-20",
                "21-057-d"
        )

        val fileNameSgfs = readSgfFiles(fileNames, context)
        for ((i, sgf) in fileNameSgfs.withIndex()) {
            modifySgfWizVersion(sgf, fileNames[i], 13)
        }
    }

    /**
     * modifiedVersion: 14
     */
    fun modifyExerciseVer1_2_4(context: Context) {
        // "8-27-d" was at version 11 before this batch. "18-347-6k" moves on to 17 in
        // modifyExerciseVer1_2_7.
        val fileNames = listOf(
                "5-13",
                "5-d-15",
                "j3-22-g-1-2",
                "8-27-d",
                "n67--5-d-4",
                "18-442-4k",
                "18-347-6k",
                "n34-13-b-15",
                "1-121",
                "18-489-5k"
        )

        val fileNameSgfs = readSgfFiles(fileNames, context)
        for ((i, sgf) in fileNameSgfs.withIndex()) {
            modifySgfWizVersion(sgf, fileNames[i], 14)
        }
    }

    /**
     * modifiedVersion: 15
     */
    fun modifyExerciseVer1_2_5(context: Context) {
        // "18-446-3k" was already rewritten with version 12 by modifyExerciseVer1_2_2; this batch
        // replaces that content again.
        val fileNames = listOf(
                "18-386-4k",
                "18-238-4k",
                "18-422-2-3k",
                "18-215-3k",
                "18-440-4k",
                "18-362-4k",
                "18-446-3k",
                "18-469-4k",
                "4-80"
        )

        val fileNameSgfs = readSgfFiles(fileNames, context)
        for ((i, sgf) in fileNameSgfs.withIndex()) {
            modifySgfWizVersion(sgf, fileNames[i], 15)
        }
    }

    /**
     * modifiedVersion: 16
     */
    fun modifyExerciseVer1_2_6(context: Context) {
        // Later batches rewrite several of these again: "i4-13-71" with versions 24 and 26,
        // "j9-13-83" with 21, "j7-13-81" with 25, "25-137" with 37 and "18-377-3k" with 17.
        val fileNames = listOf(
                "4-135",
                "18-464-4k",
                "18-321-3k",
                "h4-22-f-10",
                "i4-13-71",
                "j5-22-g-1-3",
                "j7-13-81",
                "j9-13-83",
                "5-33",
                "8-22-1k",
                "8-40-2k",
                "25-137",
                "m10-13-b-8",
                "18-377-3k"
        )

        val fileNameSgfs = readSgfFiles(fileNames, context)
        for ((i, sgf) in fileNameSgfs.withIndex()) {
            modifySgfWizVersion(sgf, fileNames[i], 16)
        }
    }

    /**
     * modifiedVersion: 17
     */
    fun modifyExerciseVer1_2_7(context: Context) {
        // "21-051-1k" already had versions 9 and 10 and gets 27 later. "18-377-3k" comes from
        // version 16, and "n50-27-3" is rewritten again with 23 and 36.
        val fileNames = listOf(
                "21-051-1k",
                "18-23-5k",
                "n40-13-b-19",
                "n50-27-3",
                "n56-27-8-2",
                "p75-13-b-33",
                "p78-13-b-36",
                "p80-13-b-38",
                "m5-27-5",
                "k14-13-107",
                "e4-13-53",
                "g4-13-69",
                "a13-22-26-3",
                "b26-13-44",
                "b29-13-49",
                "18-377-3k",
                "4-13",
                "4-86",
                "18-347-6k"
        )
        val fileNameSgfs = readSgfFiles(fileNames, context)
        for ((i, sgf) in fileNameSgfs.withIndex()) {
            modifySgfWizVersion(sgf, fileNames[i], 17)
        }
    }

    /**
     * modifiedVersion: 18
     */
    fun modifyExerciseVer1_2_8(context: Context) {
        // "5-d-30" and "c8-22-b-9-2" were at version 10. "b29-13-49" went through 10 and 17 before
        // this batch set it to 18.
        val fileNames = listOf(
                "b29-13-49",
                "c8-22-b-9-2",
                "d7-22-d-8",
                "d22-22-c-1",
                "f12-13-62",
                "j15-13-85",
                "n13-13-b-9",
                "5-d-30"
        )

        val fileNameSgfs = readSgfFiles(fileNames, context)
        for ((i, sgf) in fileNameSgfs.withIndex()) {
            modifySgfWizVersion(sgf, fileNames[i], 18)
        }
    }

    /**
     * modifiedVersion: 19
     */
    fun modifyExerciseVer1_2_10(context: Context) {
        // "a15-22-27" is rewritten again with version 20, and "e2-13-52" with 21. "d4-22-d-4" and
        // "d15-22-e-5" come here from version 10.
        val fileNames = listOf(
                "a15-22-27",
                "b26-13-44",
                "c3-13-16",
                "d4-22-d-4",
                "d15-22-e-5",
                "e5-22-n-5",
                "e2-13-52"
        )

        val fileNameSgfs = readSgfFiles(fileNames, context)
        for ((i, sgf) in fileNameSgfs.withIndex()) {
            modifySgfWizVersion(sgf, fileNames[i], 19)
        }
    }

    /**
     * modifiedVersion: 20
     */
    fun modifyExerciseVer1_2_12(context: Context) {
        // "k12-22-g2-10" is first touched here and later gets 26, 30 and 31. "n19-22-m-26"
        // continues to 32 and 35, and "n46-13-b-24" to 28.
        val fileNames = listOf(
                "4-72",
                "a15-22-27",
                "k12-22-g2-10",
                "m11-27-7",
                "n46-13-b-24",
                "n47-13-b-25",
                "n19-22-m-26",
                "1-14",
                "23-148-7k"
        )

        val fileNameSgfs = readSgfFiles(fileNames, context)
        for ((i, sgf) in fileNameSgfs.withIndex()) {
            modifySgfWizVersion(sgf, fileNames[i], 20)
        }
    }

    /**
     * modifiedVersion: 21
     */
    fun modifyExerciseVer1_2_14(context: Context) {
        // "e2-13-52" comes from version 19 and "j9-13-83" from 16. Run in ascending order, this
        // batch's content replaces theirs.
        val fileNames = listOf(
                "e2-13-52",
                "h10-22-f-35",
                "h9-22-f-34",
                "j2-22-g-1-1",
                "j14-13-84",
                "j9-13-83",
                "5-h-1"
        )

        val fileNameSgfs = readSgfFiles(fileNames, context)
        for ((i, sgf) in fileNameSgfs.withIndex()) {
            modifySgfWizVersion(sgf, fileNames[i], 21)
        }
    }

    /**
     * modifiedVersion: 22
     */
    fun modifyExerciseVer1_2_15(context: Context) {
        // "5-g-19" is rewritten again with version 27, and "18-72-2-4k" with 32.
        val fileNames = listOf(
                "5-g-19",
                "8-81-2k",
                "18-72-2-4k",
                "2-135"
        )

        val fileNameSgfs = readSgfFiles(fileNames, context)
        for ((i, sgf) in fileNameSgfs.withIndex()) {
            modifySgfWizVersion(sgf, fileNames[i], 22)
        }
    }

    /**
     * modifiedVersion: 23
     * 10-a-4問題から作成した
     */
    fun modifyExerciseVer1_2_16(context: Context) {
        val realm = getRealm()

        // Exercises stored under "21-079-1k" receive the content and the name of asset "10-a-4",
        // with modifiedVersion 23. Afterwards a lookup by "21-079-1k" finds nothing, so any later
        // change to these exercises must use "10-a-4".
        val fileName = "10-a-4"
        val sgfStr = readSgfFiles(listOf(fileName), context)[0]
        val sgf = SgfConverter.strToSgf(sgfStr)
        val minMaxXY = SgfConverter.findMinMaxXY(sgf.ab, sgf.aw, sgf.nodesStr)
        val exercises = getExercise("21-079-1k")
        for (exercise in exercises) {
            val oldSgf = exercise.sgf
            if (oldSgf != null) {
                realm.executeTransaction {
                    oldSgf.abStr = sgf.abStr
                    oldSgf.awStr = sgf.awStr
                    oldSgf.advComment = sgf.advComment
                    oldSgf.advTr = sgf.advTr
                    oldSgf.nodesStr = sgf.nodesStr
                    oldSgf.minX = minMaxXY.minX
                    oldSgf.maxX = minMaxXY.maxX
                    oldSgf.minY = minMaxXY.minY
                    oldSgf.maxY = minMaxXY.maxY
                    oldSgf.updatedDate = Date()
                    realm.copyToRealmOrUpdate(oldSgf)

                    exercise.modifiedVersion = 23
                    exercise.fileName = fileName
                    exercise.updatedDate = Date()
                    realm.copyToRealmOrUpdate(exercise)
                }
            }
        }

        // "j17-22-g-26" is rewritten again with versions 26 and 28. "n50-27-3" moves here from 17
        // and on to 36.
        val fileNames = listOf(
                "j17-22-g-26",
                "n50-27-3",
                "18-373-6k"
        )
        val fileNameSgfs = readSgfFiles(fileNames, context)
        for ((i, s) in fileNameSgfs.withIndex()) {
            modifySgfWizVersion(s, fileNames[i], 23)
        }
    }

    /**
     * modifiedVersion: 24
     */
    fun modifyExerciseVer1_2_18(context: Context) {
        // "i4-13-71" moves here from version 16 and on to 26. "18-86-4k" comes from 11.
        val fileNames = listOf(
                "18-81-5k",
                "18-86-4k",
                "5-d-26",
                "18-104-3k",
                "a8-22-16",
                "g10-22-f-24",
                "i4-13-71",
                "20-8",
                "4-84"
        )
        val fileNameSgfs = readSgfFiles(fileNames, context)
        for ((i, s) in fileNameSgfs.withIndex()) {
            modifySgfWizVersion(s, fileNames[i], 24)
        }
    }

    /**
     * modifiedVersion: 25
     */
    fun modifyExerciseVer1_2_19(context: Context) {
        // "j7-13-81" comes from version 16 and "j1-22-g-1" from 12.
        val fileNames = listOf(
                "8-80-1k",
                "b3-13-2",
                "j8-13-82",
                "j7-13-81",
                "j1-22-g-1"
        )
        val fileNameSgfs = readSgfFiles(fileNames, context)
        for ((i, s) in fileNameSgfs.withIndex()) {
            modifySgfWizVersion(s, fileNames[i], 25)
        }
    }

    /**
     * modifiedVersion: 26
     */
    fun modifyExerciseVer1_2_20(context: Context) {
        // This batch touches "i4-13-71" for the third time, after 16 and 24. "k12-22-g2-10" moves
        // from 20, "j17-22-g-26" from 23, and "18-240-4k" from 12.
        val fileNames = listOf(
                "i4-13-71",
                "j16-13-86",
                "j17-22-g-26",
                "k12-22-g2-10",
                "n36-13-b-16",
                "18-240-4k",
                "25-49"
        )
        val fileNameSgfs = readSgfFiles(fileNames, context)
        for ((i, s) in fileNameSgfs.withIndex()) {
            modifySgfWizVersion(s, fileNames[i], 26)
        }
    }

    /**
     * modifiedVersion: 27
     */
    fun modifyExerciseVer1_2_21(context: Context) {
        // "21-051-1k" is rewritten again after 9, 10 and 17. "8-47-2k" moves from 11 and on to 36,
        // and "5-g-19" comes from 22.
        val fileNames = listOf(
                "8-47-2k",
                "10-a-29",
                "21-078-1k",
                "5-g-19",
                "21-051-1k",
                "8-5-1k"
        )
        val fileNameSgfs = readSgfFiles(fileNames, context)
        for ((i, s) in fileNameSgfs.withIndex()) {
            modifySgfWizVersion(s, fileNames[i], 27)
        }
    }

    /**
     * modifiedVersion: 28
     */
    fun modifyExerciseVer1_2_22(context: Context) {
        // "j17-22-g-26" gets its third rewrite here. "5-h-4" continues to 35, and "n46-13-b-24"
        // comes from 20.
        val fileNames = listOf(
                "18-53-6k",
                "5-e-3",
                "j17-22-g-26",
                "n46-13-b-24",
                "n20--5-d-6",
                "n55-27-8-1",
                "p71-27-11",
                "p81-22-q-6",
                "p82-22-p-17",
                "p90-22-p-25",
                "5-h-4"
        )
        val fileNameSgfs = readSgfFiles(fileNames, context)
        for ((i, s) in fileNameSgfs.withIndex()) {
            modifySgfWizVersion(s, fileNames[i], 28)
        }
    }

    /**
     * modifiedVersion: 29
     */
    fun modifyExerciseVer1_2_23(context: Context) {
        // "8-21-2k" is rewritten again with version 33 in modifyExerciseVer1_2_29.
        val fileNames = listOf(
                "10-a-21",
                "8-21-2k"
        )
        val fileNameSgfs = readSgfFiles(fileNames, context)
        for ((i, s) in fileNameSgfs.withIndex()) {
            modifySgfWizVersion(s, fileNames[i], 29)
        }
    }

    /**
     * modifiedVersion: 30
     */
    fun modifyExerciseVer1_2_25(context: Context) {
        // "k12-22-g2-10" moves from 26 to 30 and then to 31. "p75-13-b-33" comes from 17, and
        // "k15-13-104" goes on to 37.
        val fileNames = listOf(
                "d5-22-d-5",
                "b25-13-43",
                "d26-22-c-9",
                "n41-13-b-20",
                "p75-13-b-33",
                "n38-13-b-17",
                "e9-22-n-9",
                "k12-22-g2-10",
                "k15-13-104",
                "18-117-5k",
                "18-68-4k",
                "5-10",
                "21-199-d"
        )
        val fileNameSgfs = readSgfFiles(fileNames, context)
        for ((i, s) in fileNameSgfs.withIndex()) {
            modifySgfWizVersion(s, fileNames[i], 30)
        }
    }

    /**
     * modifiedVersion: 31
     */
    fun modifyExerciseVer1_2_27(context: Context) {
        // "18-23-5k" comes from version 17, and "d4-22-d-4" after 10 and 19. "5-d-13" is rewritten
        // again with 32.
        val fileNames = listOf(
                "18-23-5k",
                "5-d-13",
                "5-e-15",
                "18-349-4k",
                "k12-22-g2-10",
                "f7-9-23",
                "d4-22-d-4"
        )
        val fileNameSgfs = readSgfFiles(fileNames, context)
        for ((i, s) in fileNameSgfs.withIndex()) {
            modifySgfWizVersion(s, fileNames[i], 31)
        }
    }

    /**
     * name "16-16" modifiedVersion: 32
     */
    fun modifyExerciseVer1_2_28(context: Context) {
        val realm = getRealm()

        // Exercises stored under "18-348-4k" receive the content and name of asset "16-16", with
        // modifiedVersion 32. Later lookups must use "16-16".
        val fileName = "16-16"
        val sgfStr = readSgfFiles(listOf(fileName), context)[0]
        val newSgf = SgfConverter.strToSgf(sgfStr)
        val minMaxXY = SgfConverter.findMinMaxXY(newSgf.ab, newSgf.aw, newSgf.nodesStr)
        val exercises = getExercise("18-348-4k")
        for (exercise in exercises) {
            val sgf = exercise.sgf
            if (sgf != null) {
                realm.executeTransaction {
                    sgf.abStr = newSgf.abStr
                    sgf.awStr = newSgf.awStr
                    sgf.advComment = newSgf.advComment
                    sgf.advTr = newSgf.advTr
                    sgf.nodesStr = newSgf.nodesStr
                    sgf.minX = minMaxXY.minX
                    sgf.maxX = minMaxXY.maxX
                    sgf.minY = minMaxXY.minY
                    sgf.maxY = minMaxXY.maxY
                    sgf.updatedDate = Date()
                    realm.copyToRealmOrUpdate(sgf)

                    exercise.modifiedVersion = 32
                    exercise.fileName = fileName
                    exercise.updatedDate = Date()
                    realm.copyToRealmOrUpdate(exercise)
                }
            }
        }

        // "25-99" is rewritten again with version 37. "5-d-2" comes from 13, and "18-72-2-4k" from
        // 22.
        val fileNames = listOf(
                "5-d-2",
                "18-48-4k",
                "5-d-13",
                "18-263-3k",
                "18-361-3k",
                "n19-22-m-26",
                "n65-1-22-o-32",
                "g8-22-q-3",
                "18-296-5k",
                "18-72-2-4k",
                "25-99"
        )
        val fileNameSgfs = readSgfFiles(fileNames, context)
        for ((i, s) in fileNameSgfs.withIndex()) {
            modifySgfWizVersion(s, fileNames[i], 32)
        }
    }

    /**
     * modifiedVersion: 33
     */
    fun modifyExerciseVer1_2_29(context: Context) {
        // "8-21-2k" comes from version 29. The other names appear in no earlier batch.
        val fileNames = listOf(
                "5-b-4",
                "5-d-9",
                "5-32",
                "18-47-4k",
                "18-72-4k",
                "18-372-5k",
                "8-21-2k",
                "8-59-2k",
                "21-024-1k",
                "21-041-1k"
        )
        val fileNameSgfs = readSgfFiles(fileNames, context)
        for ((i, s) in fileNameSgfs.withIndex()) {
            modifySgfWizVersion(s, fileNames[i], 33)
        }
    }

    /**
     * modifiedVersion: 34
     */
    fun modifyExerciseVer1_2_30(context: Context) {
        // This batch holds a single file, so the index pairing covers just fileNames[0].
        val fileNames = listOf(
                "18-322-4k"
        )
        val fileNameSgfs = readSgfFiles(fileNames, context)
        for ((i, sgf) in fileNameSgfs.withIndex()) {
            modifySgfWizVersion(sgf, fileNames[i], 34)
        }
    }

    /**
     * modifiedVersion: 35
     */
    fun modifyExerciseVer1_2_31(context: Context) {
        // "n19-22-m-26" reaches its third batch here, after 20 and 32. "5-h-4" comes from 28,
        // "n13-13-b-9" from 18, and "m11-27-7" from 20.
        val fileNames = listOf(
                "4-98",
                "5-25",
                "18-11-3k",
                "18-382-3k",
                "18-407-5k",
                "m11-27-7",
                "n13-13-b-9",
                "n19-22-m-26",
                "8-19-2k",
                "5-h-4",
                "8-90-2k",
                "8-103-2k",
                "5-g-17",
                "25-101",
                "26-c-11"

        )
        val fileNameSgfs = readSgfFiles(fileNames, context)
        for ((i, sgf) in fileNameSgfs.withIndex()) {
            modifySgfWizVersion(sgf, fileNames[i], 35)
        }
    }

    /**
     * modifiedVersion: 36
     */
    fun modifyExerciseVer1_2_33(context: Context) {
        // "8-47-2k" moves here after 11 and 27, and "n50-27-3" after 17 and 23. "k14-13-107" comes
        // from 17, and "i8-13-75" goes on to 37.
        val fileNames = listOf(
                "8-23-1k",
                "21-109-1k",
                "8-16-2k",
                "21-085-1k",
                "8-104-2k",
                "21-032-2k",
                "8-47-2k",
                "5-h-16",
                "8-26-2k",
                "21-129-d",
                "26-c-3",
                "n15-13-b-10",
                "n50-27-3",
                "k14-13-107",
                "i8-13-75",
                "18-37-3k",
                "18-288-4k"

        )
        val fileNameSgfs = readSgfFiles(fileNames, context)
        for ((i, sgf) in fileNameSgfs.withIndex()) {
            modifySgfWizVersion(sgf, fileNames[i], 36)
        }
    }

    /**
     * modifiedVersion: 37
     */
    fun modifyExerciseVer1_2_34(context: Context) {
        // "25-137" comes from version 16, "25-99" from 32, "i8-13-75" from 36 and "k15-13-104"
        // from 30. Applied last, this batch's content is what those exercises end up with.
        val fileNames = listOf(
                "5-g-16",
                "8-36-d",
                "26-c-17",
                "25-99",
                "i8-13-75",
                "k15-13-104",
                "k4-13-97",
                "4-18",
                "4-125",
                "25-137",
                "21-192-1k",
                "a22-22-37"

        )
        val fileNameSgfs = readSgfFiles(fileNames, context)
        for ((i, sgf) in fileNameSgfs.withIndex()) {
            modifySgfWizVersion(sgf, fileNames[i], 37)
        }
    }

    /**
     * Todays Exercise Pool
     */
    fun getTodaysExPool(): TodaysExPool? {
        // Returns a managed pool, or null when none is stored. If several exist, it returns the
        // first the query yields.
        return getRealm().where<TodaysExPool>().findFirst()
    }

    /**
     * The results are live and sorted by id, lowest first. getTodaysExercise uses that order to
     * choose which of two pools to delete.
     */
    fun getAllTodaysExPool(): List<TodaysExPool> {
        return getRealm().where<TodaysExPool>().sort("id", Sort.ASCENDING).findAll()
    }

    /**
     * 出題範囲の解放済み問題をシャッフルして、デイリープールを作成する
     */
    fun createTodaysExPool(context: Context, fromToday: Boolean): TodaysExPool? {
        var candidateExercises: List<Exercise> = emptyList()

        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        // "TodaysScope" holds comma-separated book ids, e.g. "4,7": unlocked exercises of books 4
        // and 7 at levels 1 to 3 become the candidates. An empty value means every unlocked
        // exercise that has a book. An id that is not a number makes toInt throw, and an unknown
        // book makes getBook(...)!! throw.
        val scope = sp.getString("TodaysScope", "")!!
        if (scope.isEmpty()) {
            candidateExercises = getUnlockedExercises()
        } else {
            val scopes = scope.split(",")
            for (bookId in scopes) {
                for (j in 1..3) {
                    val book = getBook(bookId.toInt())!!
                    candidateExercises += getUnlockedExercises(book, j)
                }
            }
        }

        val exIds = mutableListOf<String>()
        for (ex in candidateExercises) {
            exIds.add(ex.id.toString())
        }
        // The order is shuffled once at creation. From then on it is fixed in the stored strings
        // and only re-shuffled when updateTodaysExPool runs low.
        exIds.shuffle()

        val realm = getRealm()
        realm.beginTransaction()
        val pool = realm.createObject(TodaysExPool::class.java, TodaysExPool.incrementID())

        // Midnight of today, or of tomorrow when fromToday is false. getTodaysExercise compares
        // only the calendar day.
        val today = truncateTime(Date())
        val tomorrowCalendar = Calendar.getInstance()
        tomorrowCalendar.time = today
        tomorrowCalendar.add(Calendar.DATE, +1)
        val tomorrow = tomorrowCalendar.time

        if (fromToday) {
            pool.date = today
        } else {
            pool.date = tomorrow
        }

        // The first three shuffled ids become today's set and the rest become the remaining list.
        // With two candidates, today holds two and the remaining string is empty. With none, both
        // strings are empty and getTodaysExercise deletes the pool on its next call.
        val exIdsToday = exIds.take(3)
        val exIdsRemain = exIds.drop(3)

        pool.todaysList = exIdsToday.joinToString(",")
        pool.remainingList = exIdsRemain.joinToString(",")
        realm.commitTransaction()

        // Reads back the first stored pool rather than returning the object created inside the
        // transaction.
        return getTodaysExPool()
    }

    /**
     * 今日の問題を使用済みに移し、残りから次の3問を選ぶ。
     * 残りが3問未満の場合は、使用済みと残りをシャッフルし直す。
     */
    fun updateTodaysExPool(pool: TodaysExPool): TodaysExPool {
        // Worked example: today "1,2,3", used empty, remaining "4,5,6,7". The used list becomes
        // 1,2,3, today 4,5,6, remaining 7. On the next advance only one id remains, so used and
        // remaining are merged and shuffled. Three of 1 to 7 become today, used is emptied, and
        // the other four become remaining.
        var todaysIds = pool.todaysList.split(",").toMutableList()
        var usedIds = mutableListOf<String>()
        // An empty stored string is kept as an empty list, so split does not add an empty element.
        if (pool.usedList.isNotEmpty()) {
            usedIds = pool.usedList.split(",").toMutableList()
        }
        var remainingIds = mutableListOf<String>()
        if (pool.remainingList.isNotEmpty()) {
            remainingIds = pool.remainingList.split(",").toMutableList()
        }

        // Today's ids are appended after the ids already used, so a full cycle goes through every
        // candidate before any repeats.
        usedIds = mutableListOf(*usedIds.toTypedArray(), *todaysIds.toTypedArray())
        if (remainingIds.size >= 3) {
            todaysIds = remainingIds.take(3).toMutableList()
            if (remainingIds.size >= 4) {
                remainingIds = remainingIds.drop(3).toMutableList()
            } else {
                remainingIds = mutableListOf()
            }
        } else {
            // In the refill branch, the ids just shown are part of the pool again, so they can
            // come back at once after the shuffle.
            remainingIds = mutableListOf(*usedIds.toTypedArray(), *remainingIds.toTypedArray()).shuffled().toMutableList()
            todaysIds = remainingIds.take(3).toMutableList()
            usedIds = mutableListOf<String>()
            remainingIds = remainingIds.drop(3).toMutableList()
        }

        val realm = getRealm()
        realm.executeTransaction {
            // The date is set to the current time. Only its calendar day is compared later, so the
            // pool counts as today's until local midnight.
            pool.date = Date()
            pool.todaysList = todaysIds.joinToString(",")
            pool.usedList = usedIds.joinToString(",")
            pool.remainingList = remainingIds.joinToString(",")
            pool.updatedDate = Date()
            realm.copyToRealmOrUpdate(pool)
        }

        return pool
    }

    fun removeTodaysExPool(aPool: TodaysExPool?) {
        // A null argument falls back to the first stored pool. With no pool stored, nothing
        // happens. The pool passed in must be managed, because deleteFromRealm works only on
        // stored objects.
        val pool = aPool ?: getTodaysExPool()
        if (pool != null) {
            getRealm().executeTransaction { pool.deleteFromRealm() }
        }
    }

    /**
     * record
     */
    fun addRecord(record: Record) {
        val realm = getRealm()
        // copyToRealm stores the unmanaged record as a new row. The record's date decides which of
        // the day and month queries below will find it.
        realm.executeTransaction { realm.copyToRealm(record) }
    }

    /**
     * Marks the record as solved in the end and stores the seconds given. A detached record is
     * written back by primary key.
     */
    fun setRecordCorrectFinally(record: Record, seconds: Int) {
        val realm = getRealm()
        realm.executeTransaction {
            record.correctFinally = true
            record.seconds = seconds
            record.updatedDate = Date()
            realm.copyToRealmOrUpdate(record)
        }
    }

    /**
     * Flags that the answer was shown for this record. updatedDate is set to the current time as
     * well.
     */
    fun setRecordSeeAnswer(record: Record) {
        val realm = getRealm()
        realm.executeTransaction {
            record.seeAnswer = true
            record.updatedDate = Date()
            realm.copyToRealmOrUpdate(record)
        }
    }

    /**
     * The window starts at midnight of the given day and runs one calendar month. For example, a
     * date of 15 March 14:00 covers 15 March 00:00 up to 15 April 00:00, not the month that
     * contains the date.
     */
    fun getRecordForMonth(date: Date): List<Record> {
        val calendar = Calendar.getInstance()
        val dateOfBegin = truncateTime(date)


        calendar.time = dateOfBegin
        calendar.add(Calendar.MONTH, +1)
        val dateOfEnd = calendar.time

        val realm = getRealm()
        return realm.copyFromRealm(realm.where<Record>().between("date", dateOfBegin, dateOfEnd)
                .findAll())
    }

    /**
     * Sorting by date descending makes findFirst the newest record for that exercise. The result
     * is managed, or null when the exercise has no record.
     */
    fun getLastRecord(exercise: Exercise): Record? {
        return getRealm().where<Record>().equalTo("exercise.id", exercise.id)
                .sort("date", Sort.DESCENDING)
                .findFirst()
    }

    fun getTodaysRecords(): List<Record> {
        return getTodaysRecords(Date())
    }

    /**
     * Covers midnight of the given day up to the next midnight, and keeps only records flagged
     * isTodays, i.e. answers from the daily pool.
     */
    fun getTodaysRecords(date: Date): List<Record> {
        val dateOfBegin = truncateTime(date)

        val calendar = Calendar.getInstance()
        calendar.time = dateOfBegin
        calendar.add(Calendar.DATE, +1)
        val dateOfEnd = calendar.time

        val realm = getRealm()
        return realm.copyFromRealm(realm.where<Record>().between("date", dateOfBegin, dateOfEnd)
                .and().equalTo("isTodays", true)
                .findAll())
    }

    /**
     * Adding one to DAY_OF_MONTH moves the same day forward as DATE does elsewhere, giving a
     * one-day window for a single exercise.
     */
    fun getRecords(date: Date, exercise: Exercise): List<Record> {
        val dateOfBegin = truncateTime(date)
        val calendar = Calendar.getInstance()
        calendar.time = dateOfBegin
        calendar.add(Calendar.DAY_OF_MONTH, +1)
        val dateOfEnd = calendar.time
        val realm = getRealm()
        return realm.copyFromRealm(
                realm.where<Record>().equalTo("exercise.id", exercise.id)
                        .and().between("date", dateOfBegin, dateOfEnd)
                        .findAll()
        )
    }

    /**
     * stamp record
     */
    fun addStampRecord(stampRecord: StampRecord) {
        val realm = getRealm()
        realm.executeTransaction { realm.copyToRealm(stampRecord) }
    }

    /**
     * Returns the first stamp record whose date falls on the given calendar day, or null. The
     * result is managed.
     */
    fun getStampRecord(date: Date): StampRecord? {
        val dateOfBegin = truncateTime(date)

        val calendar = Calendar.getInstance()
        calendar.time = dateOfBegin
        calendar.add(Calendar.DATE, +1)
        val dateOfEnd = calendar.time

        return getRealm().where<StampRecord>().between("date", dateOfBegin, dateOfEnd).findFirst()
    }

    /**
     * Returns detached copies, newest first: none, one, or the two latest.
     */
    fun getLast2StampRecords(): List<StampRecord> {
        val realm = getRealm()

        val stampRecords = realm.copyFromRealm(
                realm.where<StampRecord>()
                        .sort("date", Sort.DESCENDING)
                        .findAll()
        )
        if (stampRecords.size < 2) {
            return stampRecords
        }
        return listOf(stampRecords[0], stampRecords[1])
    }

    /**
     * Replaces the image and today's correct count of a stamp record and saves it under its
     * primary key.
     */
    fun modifyStampRecord(stampRecord: StampRecord, image: String, correctNum: Int) {
        val realm = getRealm()
        realm.executeTransaction {
            stampRecord.image = image
            stampRecord.correctNumTodays = correctNum
            stampRecord.updatedDate = Date()
            realm.copyToRealmOrUpdate(stampRecord)
        }
    }

    /**
     * For each of the two listed months, finds the stamp record dated on the first day of that
     * month and deletes it if present.
     */
    fun removeStampRecord1_1() {
        val calendar = Calendar.getInstance()
        val realm = getRealm()
        var stampRecord: StampRecord? = null
        for (month in listOf(9, 10)) {
            // Calendar.set with year, month and day keeps the current time of day, so truncateTime
            // is what brings the start of the window to midnight.
            calendar.set(2018, month, 1) // monthは0~11
            val calendarMonth = truncateTime(calendar.time)

            calendar.time = calendarMonth
            // The end is one day after the start.
            calendar.add(Calendar.DATE, +1)
            val calendarNextDay = calendar.time
            stampRecord = realm.where<StampRecord>()
                    .between("date", calendarMonth, calendarNextDay)
                    .findFirst()
            // The transaction runs even when no record was found; the null check inside makes that
            // case a no-op.
            realm.executeTransaction {
                if (stampRecord != null) {
                    stampRecord!!.deleteFromRealm()
                }
            }
        }
    }

    /**
     * Returns true when the target stamp is the newest one and its image belongs to the three
     * named image groups. It also returns true when the newest stamp is dated today and the target
     * is the second newest with such an image. For example, a target from yesterday is still
     * checked after today's stamp exists. Every other case returns false.
     */
    fun needsModifyStampRecord(target: StampRecord): Boolean {
        val stampRecords = getLast2StampRecords()
        if (!stampRecords.isEmpty()) {

            val latestStampRecord = stampRecords[0]
            // The three image-name collections from Constants are joined, so a match in any group
            // counts.
            val targetImages = Constants.StampImageNamePerfect +
                    Constants.StampImageNameGood +
                    Constants.StampImageNameCheerup
            if (latestStampRecord.id == target.id) {
                return targetImages.contains(latestStampRecord.image)
            }

            val todaysTimeZone = TimeZone.getDefault()
            val todaysLocale = Locale.getDefault()
            val matchStampDate = Moment(latestStampRecord.date, todaysTimeZone, todaysLocale)
            val todaysDate = Moment()
            if (matchStampDate.year == todaysDate.year && matchStampDate.month == todaysDate.month && matchStampDate.day == todaysDate.day) {
                if (stampRecords.size == 2) {
                    val secondLatestRecord = stampRecords[1]
                    if (secondLatestRecord.id == target.id) {
                        return targetImages.contains(secondLatestRecord.image)
                    }
                }
            }
        }
        return false
    }

    /**
     * Returns the number of stored stamp records, converted from the Long that count returns.
     */
    fun getStampRecordCount(): Int {
        return getRealm().where<StampRecord>().count().toInt()
    }

    /**
     * purchase_history
     */
    fun getLastPurchaseHistory(): PurchaseHistory? {
        // This returns the newest valid purchase.
        return getRealm().where<PurchaseHistory>().equalTo("isValidPurchase", true)
                .sort("purchaseDate", Sort.DESCENDING)
                .findFirst()
    }

    /**
     * Returns the first managed purchase with this transaction id, or null, without checking
     * isValidPurchase.
     */
    fun getPurchaseHistory(transactionId: String): PurchaseHistory? {
        return getRealm().where<PurchaseHistory>().equalTo("transactionId", transactionId).findFirst()
    }

    /**
     * Stores a new purchase row from an unmanaged object.
     */
    fun addPurchaseHistory(history: PurchaseHistory) {
        val realm = getRealm()
        realm.executeTransaction {
            realm.copyToRealm(history)
        }
    }

    /**
     * Keeps the row but flags it invalid, which takes it out of getLastPurchaseHistory and
     * getPurchaseHistories.
     */
    fun setPurchaseHistoryInvalid(history: PurchaseHistory) {
        val realm = getRealm()
        realm.executeTransaction {
            history.isValidPurchase = false
            history.updatedDate = Date()
            realm.copyToRealmOrUpdate(history)
        }
    }

    /**
     * Stores the enum's rawValue, not the enum, in purchaseState.
     */
    fun setPurchaseHistoryState(history: PurchaseHistory, purchaseState: PurchaseState) {
        val realm = getRealm()
        realm.executeTransaction {
            history.purchaseState = purchaseState.rawValue
            history.updatedDate = Date()
            realm.copyToRealmOrUpdate(history)
        }
    }

    /**
     * Returns valid purchases as detached copies, oldest purchaseDate first.
     */
    fun getPurchaseHistories(): List<PurchaseHistory> {
        val realm = getRealm()
        return realm.copyFromRealm(
                realm.where<PurchaseHistory>()
                        .equalTo("isValidPurchase", true)
                        .sort("purchaseDate", Sort.ASCENDING)
                        .findAll()
        )
    }

    /**
     * Returns the first purchase with this token, valid or not, as a managed object or null.
     */
    fun getPurchaseHistoryByToken(token: String): PurchaseHistory? {
        return getRealm().where<PurchaseHistory>()
                .equalTo("purchaseToken", token)
                .findFirst()
    }

    /**
     * Deletes the row; history must be a managed object.
     */
    fun removePurchaseHistory(history: PurchaseHistory) {
        val realm = getRealm()
        realm.executeTransaction {
            history.deleteFromRealm()
        }
    }


    /**
     * last wrong answer (mistake)
     */
    fun registerLastWrongAnswer(exercise: Exercise) {
        // Each call adds a new row with the exercise's category and book copied onto it. Calling
        // twice for one exercise stores two rows, and removeLastWrongAnswer deletes one per call.
        val realm = getRealm()
        realm.beginTransaction()
        val lastWrong = realm.createObject(LastWrongAnswer::class.java, LastWrongAnswer.incrementID())
        lastWrong.category = exercise.category
        lastWrong.book = exercise.book
        lastWrong.exercise = exercise
        realm.commitTransaction()
    }

    /**
     * Returns the first wrong-answer row linked to the exercise id, or null.
     */
    fun getLastWrongAnswer(exercise: Exercise): LastWrongAnswer? {
        return getRealm().where<LastWrongAnswer>()
                .equalTo("exercise.id", exercise.id)
                .findFirst()
    }

    /**
     * Does nothing when the exercise has no wrong-answer row.
     */
    fun removeLastWrongAnswer(exercise: Exercise) {
        val realm = getRealm()
        val lastWrongAnswer = getLastWrongAnswer(exercise)
        if (lastWrongAnswer != null) {
            realm.executeTransaction {
                lastWrongAnswer.deleteFromRealm()
            }
        }
    }

    /**
     * Returns detached copies filtered by book id. getLastWrongExercises groups and sorts them.
     */
    fun getLastWrongAnswers(book: Book): List<LastWrongAnswer> {
        val realm = getRealm()
        return realm.copyFromRealm(
                realm.where<LastWrongAnswer>()
                        .equalTo("book.id", book.id)
                        .findAll()
        )
    }

    /**
     * exam
     */
    fun addExam(exam: Exam) {
        val realm = getRealm()
        // copyToRealm stores the unmanaged exam as a new row.
        realm.executeTransaction { realm.copyToRealm(exam) }
    }

    /**
     * Returns the managed exam with this id, or null.
     */
    fun getExam(id: Int): Exam? {
        return getRealm().where<Exam>().equalTo("id", id).findFirst()
    }

    /**
     * book
     */
    fun addBooks() {
        // The category cycles with i % 3 + 1. Index 0 to 2 map to categories 1, 2, 3, then
        // "beginner_pack1" gets 1 and "intermediate_pack1" gets 2. The empty descriptions belong
        // to the three base books.
        val names = listOf("beginner_tsumego", "intermediate_tsumego", "advanced_tsumego", "beginner_pack1", "intermediate_pack1")
        val descs = listOf("", "", "", "beginner_catch1", "intermediate_catch1")
        val realm = getRealm()
        realm.beginTransaction()
        for ((i, name) in names.withIndex()) {
            val book = realm.createObject(Book::class.java, Book.incrementID())
            book.name = name
            book.desc = descs[i]
            // getCategory returns the managed category, so the book links to the stored row; the
            // categories must be added before this runs.
            book.category = getCategory(i % 3 + 1)
        }
        // Books 7 and 8 use fixed keys rather than incrementID, because testAddExercise and
        // testUnlockAll address them by those numbers.
        val book = realm.createObject(Book::class.java, 7)
        book.name = "basic_shikatsu"
        book.desc = "basic_catch1"
        book.category = getCategory(2)
        val book2 = realm.createObject(Book::class.java, 8)
        book2.name = "advanced_pack1"
        book2.desc = "advanced_catch1"
        book2.category = getCategory(3)
        realm.commitTransaction()
    }

    /**
     * Returns live results sorted by id, not detached copies.
     */
    fun getAllBooks(): List<Book> {
        return getRealm().where<Book>().sort("id", Sort.ASCENDING).findAll()
    }

    /**
     * Returns the managed book, or null.
     */
    fun getBook(id: Int): Book? {
        return getRealm().where<Book>().equalTo("id", id).findFirst()
    }

    /**
     * Creates book 9 only when it is missing, so repeated calls are harmless. addExerciseVer1_1
     * depends on this book.
     */
    fun addBook9() {
        if (getBook(9) == null) {
            val realm = getRealm()
            realm.beginTransaction()

            val book = realm.createObject(Book::class.java, 9)
            book.name = "intermediate_pack2"
            book.desc = "intermediate_catch2"
            book.category = getCategory(2)

            realm.commitTransaction()
        }
    }

    /**
     * other
     */
    private fun truncateTime(orgDate: Date): Date {
        // clear() zeroes every field, including hours and milliseconds. Setting year, month and
        // day then gives midnight in the default time zone. For example, 14:35:12.250 becomes
        // 00:00:00.000 on the same day.
        val today = Calendar.getInstance()
        today.time = orgDate
        val todayMidnight = Calendar.getInstance()
        todayMidnight.clear()
        todayMidnight.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE))
        return todayMidnight.time
    }

    /**
     * test method
     */
    fun testAddExercise(context: Context) {

        // 基礎編
        testAddExerciseDefRealm(BegLev1Def, 1, 1, 1, true, 1, context) // 1
        // Each Def list is loaded before its Locked list for the same book and level, so the
        // locked exercises get noInBook numbers after the defaults. With the 20 entries of
        // BegLev1Def, BegLev1Locked starts at 21.
        testAddExerciseDefRealm(BegLev1Locked, 1, 1, 4, false, 1, context)
        testAddExerciseDefRealm(BegLev2Def, 1, 2, 1, true, 1, context) // 2
        testAddExerciseDefRealm(BegLev2Locked, 1, 2, 4, false, 1, context)
        testAddExerciseDefRealm(BegLev3Def, 1, 3, 1, true, 1, context) // 3
        testAddExerciseDefRealm(BegLev3Locked, 1, 3, 4, false, 1, context)

        // 中級編
        testAddExerciseDefRealm(IntLev1Def, 2, 1, 2, true, 1, context) // 1
        testAddExerciseDefRealm(IntLev1Locked, 2, 1, 5, false, 1, context)
        testAddExerciseDefRealm(IntLev2Def, 2, 2, 2, true, 1, context) // 2
        testAddExerciseDefRealm(IntLev2Locked, 2, 2, 5, false, 1, context)
        testAddExerciseDefRealm(IntLev3Def, 2, 3, 2, true, 1, context) // 3
        testAddExerciseDefRealm(IntLev3Locked, 2, 3, 5, false, 1, context)

        // 上級編
        testAddExerciseDefRealm(AdvLev1Def, 3, 1, 3, true, 1, context) // 1
        testAddExerciseDefRealm(AdvLev2Def, 3, 2, 3, true, 1, context) // 2
        testAddExerciseDefRealm(AdvLev3Def, 3, 3, 3, true, 1, context) // 3
        // book 7
        testAddExerciseDefRealm(KihonLev1, 2, 1, 7, false, 1, context)
        // Book 7 takes the three Kihon lists under category 2. No list comes first here, so
        // numbering starts at 1 per level.
        testAddExerciseDefRealm(KihonLev2, 2, 2, 7, false, 1, context)
        testAddExerciseDefRealm(KihonLev3, 2, 3, 7, false, 1, context)
        // book 8
        testAddExerciseDefRealm(AdvLev1Locked, 3, 1, 8, false, 1, context)
        // The locked advanced lists go to book 8, not to book 3 with their default sets.
        testAddExerciseDefRealm(AdvLev2Locked, 3, 2, 8, false, 1, context)
        testAddExerciseDefRealm(AdvLev3Locked, 3, 3, 8, false, 1, context)

    }

    /**
     * Loads the named SGF assets as exercises of one book and level. Each one is linked to the
     * given category, gets black to move, and starts unlocked exactly when it is initial.
     */
    fun testAddExerciseDefRealm(list: List<String>, categoryId: Int, level: Int, bookId: Int, initial: Boolean, version: Int, context: Context) {
        val sgfStrs = readSgfFiles(list, context)

        val realm = getRealm()
        var noInBook = 1
        // Numbering continues from the highest noInBook already in this book and level. If the
        // highest is 20, the first new exercise gets 21; an empty level starts at 1.
        val exInBook = realm.where<Exercise>().equalTo("book.id", bookId)
                .and().equalTo("level", level)
                .sort("noInBook", Sort.DESCENDING)
                .findFirst()
        if (exInBook != null) {
            noInBook = exInBook.noInBook + 1
        }
        // The category and book must already exist, or the !! throws before anything is written.
        val categoryObj = realm.where<Category>().equalTo("id", categoryId).findFirst()!!
        val bookObj = realm.where<Book>().equalTo("id", bookId).findFirst()!!

        for ((i, sgf) in sgfStrs.withIndex()) {
            val newSgf = SgfConverter.strToSgf(sgf)
            val minMaxXY = SgfConverter.findMinMaxXY(newSgf.ab, newSgf.aw, newSgf.nodesStr)
            newSgf.minX = minMaxXY.minX
            newSgf.maxX = minMaxXY.maxX
            newSgf.minY = minMaxXY.minY
            newSgf.maxY = minMaxXY.maxY

            // Each file gets its own transaction, so a failure leaves the earlier exercises
            // stored.
            realm.executeTransaction {
                realm.copyToRealm(newSgf)
                // The unmanaged sgf is copied in, then looked up by id, so the exercise links to
                // the stored row and not to the unmanaged object.
                val managedSgf = realm.where<Sgf>().equalTo("id", newSgf.id).findFirst()!!

                val ex = realm.createObject(Exercise::class.java, Exercise.incrementID())
                ex.category = categoryObj
                ex.level = level
                ex.book = bookObj
                ex.noInBook = noInBook
                ex.turn = Color.Black.rawValue
                ex.initial = initial
                ex.sgf = managedSgf
                ex.fileName = list[i]
                ex.unlocked = initial
                ex.version = version
            }
            // noInBook advances once per file in list order, so a list's position becomes the
            // exercise's number in the book.
            noInBook++
        }
    }

    // 指定したファイル名のsgf問題たちを、sgfの文字列として配列にして返す
    private fun readSgfFiles(fileNames: List<String>, context: Context): List<String> {
        val sgfAllOfOne = mutableListOf<String>()
        for (fileName in fileNames) {
            // Opens "<name>.sgf" from the assets and strips newlines so the parser sees one line.
            // A missing asset makes open throw.
            val sgfOfOne = context.resources.assets.open("$fileName.sgf").bufferedReader()
                    .use { it.readText() }.replace("\n", "")
            // A file without the expected comment marker is only logged; it is still returned and
            // loaded.
            if (sgfOfOne.indexOf("C[正解") == -1) {
                Log.d(javaClass.name, "Error!! 正解が書いていません。ファイル名：$fileName")
            }
            sgfAllOfOne.add(sgfOfOne)
        }
        return sgfAllOfOne
    }

    fun testUnlockAll() {
        getRealm()

        // Goes through books 4, 5, 7, 8 and 9, skipping 6 and any book that is not stored, and
        // unlocks every locked exercise at levels 1 to 3.
        for (i in 4 until 10) {
            if (i == 6) {
                continue
            }
            val pack = getBook(i)
            if (pack != null) {
                for (j in 1..3) {
                    val exercises = getLockedExercises(pack, j)
                    unlockExercises(exercises)
                }
            }
        }
    }

    // 開発時、一日進める
    fun testModifyTodaysRecordsDate() {
        // Each record of today is moved to midnight of the previous day. A record at 14:30 today
        // ends at 00:00 yesterday, so its time of day is lost.
        val records = getTodaysRecords()
        val realm = getRealm()
        val cal = Calendar.getInstance()
        for (record in records) {
            val rcDate = record.date
            val todayMid = truncateTime(rcDate)
            cal.time = todayMid
            cal.add(Calendar.DATE, -1)
            realm.executeTransaction {
                record.date = cal.time
                record.updatedDate = Date()
                realm.copyToRealmOrUpdate(record)
            }
        }
    }

    // 一日進める
    fun testModifyPoolsDate() {
        // Moves every pool to midnight of the day before its date, so getTodaysExercise sees a
        // stale pool and advances it.
        val poolAll = getAllTodaysExPool()
        val calendar = Calendar.getInstance()
        val realm = getRealm()
        for (pool in poolAll) {
            val poolDate = pool.date
            val poolDateMidnight = truncateTime(poolDate)
            calendar.time = poolDateMidnight
            calendar.add(Calendar.DATE, -1)
            realm.executeTransaction {
                pool.date = calendar.time
                pool.updatedDate = Date()
                realm.copyToRealmOrUpdate(pool)
            }
        }
    }

    // 未来日付の記録の削除
    fun testRemoveFutureRecords() {
        val today = Date()

        val todayMidnight = truncateTime(today)

        val realm = getRealm()
        // greaterThan todayMidnight also matches anything saved after midnight today, not only
        // later dates. Records, stamps and wrong answers are deleted one transaction each.
        val records = realm.where<Record>()
                .greaterThan("date", todayMidnight)
                .findAll()
        for (record in records) {
            realm.executeTransaction { record.deleteFromRealm() }
        }
        val stampRecords = realm.where<StampRecord>()
                .greaterThan("date", todayMidnight)
                .findAll()
        for (stampRecord in stampRecords) {
            realm.executeTransaction { stampRecord.deleteFromRealm() }
        }
        val lastWrongs = realm.where<LastWrongAnswer>()
                .greaterThan("createdDate", todayMidnight)
                .findAll()
        for (lastWrongAnswer in lastWrongs) {
            realm.executeTransaction { lastWrongAnswer.deleteFromRealm() }
        }
    }

    /**
     * Creates ten records starting one day ago, for exercises 81 to 90, each 30 seconds after the
     * previous one, then a perfect stamp 30 seconds after the last record.
     */
    fun testCreateYesterdayRecords() {
        val calendar = Calendar.getInstance()
        val today = Date()
        calendar.time = today
        calendar.add(Calendar.DAY_OF_MONTH, -1)
        for (i in 1 until 11) {
            val record = Record()
            record.id = Record.incrementID()
            // The calendar keeps moving, so the dates go 30 s, 60 s and so on up to 300 s past the
            // starting point.
            calendar.add(Calendar.SECOND, 30)
            record.date = calendar.time
            record.exercise = getExercise(i + 80) // id 81~90
            record.isTodays = false
            record.correctFirst = true
            record.correctFinally = true
            record.seconds = 30
            addRecord(record)
        }
        calendar.add(Calendar.SECOND, 30)
        val stampRecord = StampRecord()
        stampRecord.date = calendar.time
        stampRecord.image = "stamp_perfect_b"
        stampRecord.correctRate = 100.0
        // -1 is the same value the migration writes into existing stamp records.
        stampRecord.correctNumTodays = -1
        addStampRecord(stampRecord)
    }

    // 記録があるのに未解答のままの問題を解答済みにする
    fun checkExerciseSolved() {
        // Finds unlocked exercises still marked unsolved. Any one with at least one record is
        // passed to setExerciseSolved.
        val realm = getRealm()
        val exercises = realm.where<Exercise>()
                .equalTo("unlocked", true)
                .and().equalTo("solved", false)
                .findAll()
        for (exercise in exercises) {
            val record = realm.where<Record>().equalTo("exercise.id", exercise.id).findFirst()
            if (record != null) {
                setExerciseSolved(exercise)
            }
        }
    }

    // 今日のスタンプ記録を削除する
    fun testRemoveTodaysStampRecord() {
        // The window includes the start and excludes the end, so only a stamp dated on today's
        // calendar day is found and deleted.
        val today = Date()
        val calendar = Calendar.getInstance()
        calendar.time = truncateTime(today)
        val dateOfBegin = calendar.time
        calendar.add(Calendar.DATE, 1)
        val dateOfEnd = calendar.time
        val realm = getRealm()
        val todaysStampRecord = realm.where<StampRecord>()
                .greaterThanOrEqualTo("date", dateOfBegin)
                .lessThan("date", dateOfEnd)
                .findFirst()
        if (todaysStampRecord != null) {
            realm.executeTransaction { todaysStampRecord.deleteFromRealm() }
        }
    }

    /**
     * Migration by version
     */
    class IKTMigration() : RealmMigration {

        /**
         * Every IKTMigration instance has the same hash and equals any other instance, so
         * configurations that carry different instances still match.
         */
        override fun hashCode(): Int {
            return IKTMigration::class.java.hashCode()
        }

        override fun equals(other: Any?): Boolean {
            return other != null && other is IKTMigration
        }

        /**
         * The only step so far covers files at schema version 4 or lower. It adds correctNumTodays
         * to StampRecord and sets it to -1 on every existing row. A newly created file is built at
         * version 5 and does not pass through here.
         */
        override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
            val schema = realm.schema

            if (oldVersion <= 4) {

                // The !! requires the StampRecord class to be in the old schema.
                val stampRecordSchema = schema.get("StampRecord")!!
                stampRecordSchema.addField("correctNumTodays", Int::class.java).transform { obj ->
                    obj.setInt("correctNumTodays", -1)
                }
            }
        }
    }

    /**
     * Exercise Definitions
     */

    private val BegLev1Def = listOf(
            "2-18",
            "2-16",
            "2-5",
            "2-10",
            "2-1",
            "2-7",
            "2-12",
            "2-4",
            "2-17",
            "2-19",
            "2-8",
            "2-14",
            "2-2",
            "2-15",
            "2-20",
            "2-3",
            "2-11",
            "2-13",
            "2-9",
            "2-6"
    )

    /**
     * Loaded into book 4, level 1 right after BegLev1Def, so its numbers follow the default set.
     * These rows start locked until something unlocks them.
     */
    private val BegLev1Locked = listOf(
            "2-73",
            "4-8",
            "2-39",
            "4-14",
            "2-55",
            "4-22",
            "2-45",
            "2-68",
            "2-60",
            "4-30",
            "4-19",
            "2-72",
            "2-64",
            "4-4",
            "2-77",
            "2-52",
            "2-46",
            "4-13",
            "2-35",
            "2-36",
            "4-11",
            "4-1",
            "4-10",
            "2-71",
            "2-43",
            "4-17",
            "2-58",
            "2-48",
            "2-56",
            "2-67",
            "2-31",
            "2-24",
            "4-5",
            "2-44",
            "2-37",
            "4-27",
            "4-26",
            "4-25",
            "2-21",
            "4-24",
            "4-23",
            "2-47",
            "4-16",
            "4-28",
            "4-15",
            "2-38",
            "4-3",
            "2-54",
            "2-59",
            "2-22",
            "2-23",
            "2-40",
            "4-9",
            "4-20",
            "2-70",
            "2-30",
            "2-32",
            "2-28",
            "2-26",
            "2-29",
            "4-2",
            "2-79",
            "2-50",
            "2-78",
            "4-29",
            "2-51",
            "4-7",
            "2-75",
            "2-41",
            "2-42",
            "2-69",
            "2-57",
            "4-6",
            "4-21",
            "2-66",
            "2-62",
            "4-12",
            "2-25",
            "2-74",
            "2-34",
            "4-18",
            "2-65",
            "2-76",
            "2-27",
            "2-49",
            "2-53",
            "2-61",
            "2-80",
            "2-33",
            "2-63"
    )
    /**
     * Default set for book 1, level 2. It starts unlocked because testAddExercise passes initial
     * true.
     */
    private val BegLev2Def = listOf(
            "2-90",
            "2-92",
            "2-97",
            "2-85",
            "2-84",
            "2-94",
            "2-91",
            "2-81",
            "2-88",
            "2-100",
            "2-98",
            "2-86",
            "2-96",
            "2-82",
            "2-99",
            "2-83",
            "2-87",
            "2-95",
            "2-93",
            "2-89"
    )
    /**
     * Locked set for book 4, level 2, numbered after BegLev2Def in the same load.
     */
    private val BegLev2Locked = listOf(
            "4-51",
            "4-57",
            "2-116",
            "4-67",
            "2-179",
            "4-60",
            "2-158",
            "2-176",
            "2-169",
            "4-38",
            "4-43",
            "2-119",
            "4-54",
            "4-37",
            "2-117",
            "2-110",
            "2-107",
            "2-168",
            "4-63",
            "2-175",
            "4-58",
            "4-65",
            "2-159",
            "4-49",
            "2-105",
            "2-155",
            "4-48",
            "4-32",
            "2-160",
            "2-106",
            "2-167",
            "4-44",
            "4-53",
            "4-42",
            "2-109",
            "2-104",
            "2-154",
            "2-108",
            "4-68",
            "4-69",
            "4-55",
            "4-36",
            "4-41",
            "2-120",
            "4-31",
            "2-165",
            "4-40",
            "2-112",
            "2-153",
            "2-172",
            "2-170",
            "4-56",
            "2-157",
            "2-156",
            "2-164",
            "2-173",
            "2-171",
            "2-161",
            "2-177",
            "2-162",
            "4-39",
            "2-115",
            "4-52",
            "4-50",
            "2-101",
            "4-61",
            "2-178",
            "2-163",
            "2-151",
            "2-102",
            "4-46",
            "4-62",
            "4-70",
            "4-47",
            "4-45",
            "2-118",
            "4-66",
            "2-152",
            "2-103",
            "2-180",
            "2-174",
            "2-166",
            "2-113",
            "2-114",
            "2-111",
            "4-59",
            "4-34",
            "4-35",
            "4-33",
            "4-64"
    )
    /**
     * Default set for book 1, level 3, loaded as initial and unlocked.
     */
    private val BegLev3Def = listOf(
            "2-136",
            "2-133",
            "2-122",
            "2-137",
            "2-123",
            "2-132",
            "2-128",
            "2-121",
            "2-127",
            "2-139",
            "2-126",
            "2-131",
            "2-125",
            "2-135",
            "2-138",
            "2-124",
            "2-130",
            "2-140",
            "2-129",
            "2-134"
    )
    /**
     * Locked set for book 4, level 3, numbered after BegLev3Def.
     */
    private val BegLev3Locked = listOf(
            "4-79",
            "20-12",
            "4-91",
            "2-144",
            "4-93",
            "4-123",
            "2-142",
            "4-120",
            "4-98",
            "20-6",
            "20-9",
            "4-81",
            "4-128",
            "4-89",
            "4-102",
            "4-73",
            "20-10",
            "4-83",
            "4-86",
            "4-119",
            "4-77",
            "2-141",
            "4-111",
            "4-124",
            "4-71",
            "4-92",
            "20-2",
            "4-107",
            "2-150",
            "4-117",
            "4-112",
            "4-101",
            "20-7",
            "4-88",
            "4-104",
            "4-134",
            "4-135",
            "4-106",
            "4-109",
            "4-87",
            "2-147",
            "4-126",
            "4-75",
            "4-105",
            "4-96",
            "2-148",
            "4-122",
            "4-118",
            "4-121",
            "4-110",
            "4-113",
            "4-127",
            "20-11",
            "4-132",
            "4-131",
            "4-97",
            "4-115",
            "20-1",
            "4-76",
            "4-100",
            "4-114",
            "20-4",
            "4-74",
            "2-149",
            "4-80",
            "4-94",
            "2-143",
            "4-133",
            "4-108",
            "20-8",
            "4-99",
            "4-78",
            "4-130",
            "2-145",
            "20-13",
            "4-103",
            "4-95",
            "4-84",
            "4-82",
            "20-5",
            "4-137",
            "4-85",
            "4-129",
            "4-72",
            "2-146",
            "4-125",
            "4-116",
            "20-3",
            "4-136",
            "4-90"
    )
    /**
     * Default set for book 2, level 1, under category 2.
     */
    private val IntLev1Def = listOf(
            "12-5",
            "19-45",
            "5-5",
            "5-b-9",
            "12-9",
            "5-7",
            "19-34",
            "19-60",
            "12-22",
            "19-20"
    )
    /**
     * Locked set for book 5, level 1, numbered after IntLev1Def.
     */
    private val IntLev1Locked = listOf(
            "5-22",
            "12-1",
            "5-b-18",
            "5-18",
            "12-25",
            "19-72",
            "19-13",
            "12-21",
            "19-38",
            "5-14",
            "5-b-6",
            "11-12",
            "19-66",
            "12-3",
            "19-27",
            "5-15",
            "5-11",
            "19-33",
            "5-21",
            "11-27",
            "5-b-19",
            "19-67",
            "12-11",
            "5-b-4",
            "12-30",
            "5-b-21",
            "19-48",
            "11-8",
            "11-26",
            "5-8",
            "19-44",
            "19-23",
            "19-70",
            "5-1",
            "19-62",
            "19-31",
            "19-71",
            "19-18",
            "5-3",
            "11-9",
            "19-36",
            "11-13",
            "12-27",
            "19-21",
            "11-29",
            "11-24",
            "5-12",
            "11-25",
            "19-73",
            "12-8",
            "12-14",
            "19-65",
            "5-16",
            "19-63",
            "5-b-11",
            "5-17",
            "19-77",
            "12-19",
            "19-30",
            "5-9",
            "5-20",
            "19-47",
            "19-9",
            "19-59",
            "19-55",
            "19-35",
            "5-b-8",
            "12-20",
            "11-19",
            "19-78",
            "19-10",
            "11-28",
            "19-28",
            "12-15",
            "5-b-10",
            "5-b-7",
            "19-24",
            "12-10",
            "19-51",
            "19-17",
            "11-18",
            "19-53",
            "19-64",
            "5-b-15",
            "19-58",
            "11-20",
            "11-14",
            "19-76",
            "12-18",
            "5-b-16"
    )
    /**
     * Default set for book 2, level 2, loaded unlocked.
     */
    private val IntLev2Def = listOf(
            "1-14",
            "1-10",
            "5-28",
            "1-5",
            "5-e-9",
            "5-b-27",
            "5-d-1",
            "5-b-22",
            "18-14-5k",
            "18-53-6k"
    )

    /**
     * Locked set for book 5, level 2.
     */
    private val IntLev2Locked = listOf(
            "5-e-4",
            "18-28-6k",
            "18-88-5k",
            "18-31-5k",
            "5-35",
            "18-96-6k",
            "5-b-33",
            "5-e-3",
            "18-114-6k",
            "5-b-25",
            "18-13-5k",
            "5-e-6",
            "1-16",
            "1-22",
            "5-b-28",
            "5-d-5",
            "5-d-10",
            "5-e-5",
            "5-26",
            "5-b-24",
            "18-12-6k",
            "5-b-23",
            "18-15-6k",
            "5-27",
            "1-17",
            "5-e-10",
            "1-11",
            "5-31",
            "1-4",
            "5-b-26",
            "18-17-5k",
            "5-d-8",
            "1-28",
            "18-67-6k",
            "1-19",
            "1-27",
            "18-79-5k",
            "1-15",
            "1-3",
            "18-40-6k",
            "18-56-6k",
            "18-81-5k",
            "18-20-6k",
            "18-73-6k",
            "5-b-29",
            "18-35-6k",
            "18-112-6k",
            "18-87-5k",
            "5-34",
            "1-18",
            "1-13",
            "18-117-5k",
            "18-46-6k",
            "1-6",
            "1-20",
            "5-d-2",
            "5-32",
            "5-b-32",
            "1-30",
            "5-b-31",
            "5-e-8",
            "5-33",
            "18-103-6k",
            "18-26-6k",
            "18-80-6k",
            "18-101-6k",
            "18-116-5k",
            "18-111-5k",
            "18-120-6k",
            "18-38-5k",
            "5-d-7",
            "5-e-1",
            "1-29",
            "18-29-5k",
            "1-21",
            "1-9",
            "18-3-5k",
            "5-d-9",
            "5-e-7",
            "18-34-5k",
            "18-89-5k",
            "18-70-5k",
            "18-77-5k",
            "1-23",
            "1-8",
            "5-25",
            "18-52-6k",
            "18-23-5k",
            "1-24",
            "1-12"
    )
    /**
     * Default set for book 2, level 3, loaded unlocked.
     */
    private val IntLev3Def = listOf(
            "5-d-14",
            "5-d-27",
            "5-d-12",
            "18-78-3k",
            "5-d-30",
            "18-83-4k",
            "18-57-3k",
            "18-45-3k",
            "5-e-23",
            "5-d-16"
    )
    /**
     * Locked set for book 5, level 3, numbered after IntLev3Def.
     */
    private val IntLev3Locked = listOf(
            "18-119-3k",
            "18-6-4k",
            "18-33-4k",
            "18-49-3k",
            "18-104-3k",
            "18-9-4k",
            "5-e-30",
            "5-d-11",
            "18-41-4k",
            "18-11-3k",
            "18-97-4k",
            "18-106-4k",
            "5-d-25",
            "5-d-21",
            "18-118-4k",
            "5-e-26",
            "18-109-4k",
            "18-75-4k",
            "5-d-26",
            "5-e-12",
            "5-d-22",
            "5-e-19",
            "18-47-4k",
            "5-e-17",
            "18-108-3k",
            "18-110-4k",
            "18-107-3k",
            "18-24-4k",
            "18-86-4k",
            "18-99-4k",
            "5-d-13",
            "18-37-3k",
            "18-100-4k",
            "5-d-28",
            "18-98-4k",
            "18-92-4k",
            "18-72-2-4k",
            "18-84-4k",
            "18-44-3k",
            "5-e-16",
            "18-22-4k",
            "18-48-4k",
            "5-d-29",
            "5-d-18",
            "18-51-3k",
            "5-d-24",
            "18-68-4k",
            "18-59-3k",
            "18-74-3k",
            "5-e-11",
            "18-55-3k",
            "5-e-29",
            "18-18-4k",
            "18-95-4k",
            "5-e-20",
            "5-d-20",
            "18-8-3k",
            "5-e-24",
            "5-d-17",
            "5-e-22",
            "18-113-3k",
            "18-71-4k",
            "18-102-4k",
            "5-d-15",
            "5-e-25",
            "18-105-4k",
            "18-94-4k",
            "18-72-4k",
            "5-e-21",
            "18-39-4k",
            "18-4-4k",
            "18-65-3k",
            "5-e-14",
            "5-d-19",
            "18-115-3k",
            "5-e-18",
            "5-d-23",
            "18-85-4k",
            "18-91-4k",
            "5-e-27",
            "18-93-3k",
            "18-61-3k",
            "18-7-3k",
            "18-62-4k",
            "18-27-3k",
            "18-66-4k",
            "18-90-3k",
            "18-32-4k",
            "5-e-13",
            "18-76-4k"
    )
    /**
     * Default set for book 3, level 1, under category 3. testLockExercisesWithoutInitial leaves
     * these open because they are initial.
     */
    private val AdvLev1Def = listOf(
            "8-2-2k",
            "21-104-2k",
            "8-47-2k",
            "5-g-2",
            "8-21-2k",
            "8-92-2k",
            "21-062-2k",
            "5-h-6",
            "5-g-9",
            "8-106-2k"
    )
    /**
     * Goes to book 8, level 1, not to book 3, so its numbering starts at 1 there.
     */
    private val AdvLev1Locked = listOf(
            "25-53",
            "5-g-8",
            "21-021-2k",
            "5-h-20",
            "21-106-2k",
            "5-g-10",
            "5-g-14",
            "5-g-20",
            "25-49",
            "5-g-5",
            "5-g-19",
            "8-74-2k",
            "5-g-6",
            "8-17-2k",
            "5-g-16",
            "8-40-2k",
            "5-h-2",
            "21-121-2k",
            "5-h-11",
            "8-8-2k",
            "8-68-2k",
            "21-130-2k",
            "21-198-2k",
            "21-196-2k",
            "8-59-2k",
            "5-g-17",
            "8-88-2k",
            "5-g-18",
            "5-h-17",
            "5-h-15",
            "5-h-12",
            "25-117",
            "26-25",
            "8-110-2k",
            "5-h-7",
            "8-19-2k",
            "25-25",
            "25-17",
            "8-91-2k",
            "26-11",
            "5-g-13",
            "26-29",
            "5-h-13",
            "8-81-2k",
            "5-h-8",
            "8-3-2k",
            "8-113-2k",
            "5-g-12",
            "26-19",
            "5-h-1",
            "25-7",
            "25-31",
            "8-45-2k",
            "5-g-11",
            "8-46-2k",
            "8-61-2k",
            "8-111-2k",
            "5-g-1",
            "8-51-2k",
            "8-101-2k",
            "5-h-19",
            "25-23",
            "8-103-2k",
            "8-105-2k",
            "5-g-4",
            "8-44-2k",
            "5-h-5",
            "8-70-2k",
            "5-g-3",
            "5-h-4",
            "5-h-16",
            "25-19",
            "8-31-2k",
            "8-48-2k",
            "8-65-2k",
            "8-12-2k",
            "8-96-2k",
            "21-013-2k",
            "25-29",
            "21-113-2k",
            "5-g-7",
            "26-7",
            "21-110-2k",
            "8-41-2k",
            "8-13-2k",
            "8-26-2k",
            "21-046-2k",
            "8-52-2k",
            "8-84-2k",
            "8-107-2k"
    )
    /**
     * Default set for book 3, level 2, loaded unlocked.
     */
    private val AdvLev2Def = listOf(
            "5-g-15",
            "8-9-1k",
            "8-6-1k",
            "8-89-1k",
            "5-g-22",
            "8-76-1k",
            "21-051-1k",
            "5-g-30",
            "5-g-28",
            "8-5-1k"
    )

    /**
     * Locked set for book 8, level 2.
     */
    private val AdvLev2Locked = listOf(
            "5-g-27",
            "21-015-1k",
            "21-149-1k",
            "8-77-1k",
            "8-80-1k",
            "8-50-1k",
            "21-159-1k",
            "21-166-2k",
            "21-118-1k",
            "8-25-1k",
            "8-90-2k",
            "26-b-9",
            "8-64-1k",
            "8-100-2k",
            "5-g-24",
            "5-g-29",
            "8-29-1k",
            "21-182-2k",
            "26-b-13",
            "8-11-1k",
            "21-024-1k",
            "8-43-1k",
            "8-22-1k",
            "8-32-2k",
            "21-047-1k",
            "8-78-1k",
            "21-156-1k",
            "21-176-1k-3",
            "21-033-1k",
            "8-55-1k",
            "26-b-9-2",
            "21-109-1k",
            "5-g-23",
            "21-081-2k",
            "21-096-1k",
            "5-h-24",
            "21-176-1k-2",
            "21-053-2k",
            "21-082-1k",
            "8-60-2k",
            "21-045-2k",
            "5-g-25",
            "21-159-1k-2",
            "21-085-1k",
            "8-23-1k",
            "25-33",
            "8-4-1k",
            "5-h-23",
            "26-b-19",
            "21-176-1k",
            "21-026-1k",
            "8-93-d",
            "8-42-1k",
            "25-65",
            "8-10-1k",
            "8-72-1k",
            "5-g-26",
            "25-79",
            "8-37-2k",
            "26-b-7",
            "21-186-2k",
            "21-181-1k",
            "21-010-1k",
            "21-169-1k",
            "21-032-2k",
            "21-040-1k",
            "21-197-1k",
            "21-138-2k",
            "21-022-2k",
            "8-15-2k",
            "21-145-1k",
            "21-210-2k",
            "26-b-23",
            "21-023-1k",
            "5-g-21",
            "21-020-1k",
            "8-104-2k",
            "21-119-1k",
            "8-94-1k",
            "8-98-2k",
            "8-95-1k",
            "5-h-25",
            "21-131-1k",
            "21-152-2k",
            "21-173-1k",
            "21-076-1k",
            "8-73-1k",
            "21-202-2k",
            "8-16-2k",
            "21-078-1k"
    )
    /**
     * Default set for book 3, level 3, loaded unlocked.
     */
    private val AdvLev3Def = listOf(
            "8-7-d",
            "21-007-d",
            "8-27-d",
            "8-86-d",
            "8-28-d",
            "8-24-d",
            "8-54-d",
            "8-33-d",
            "8-35-d",
            "21-057-d"
    )
    /**
     * Locked set for book 8, level 3. "21-079-1k" in this list is the name modifyExerciseVer1_2_16
     * renames to "10-a-4".
     */
    private val AdvLev3Locked = listOf(
            "26-c-3",
            "10-a-29",
            "8-53-1k",
            "21-092-d",
            "8-109-d",
            "21-191-d",
            "26-c-11",
            "21-192-1k",
            "26-c-23",
            "21-084-1k",
            "8-102-d",
            "21-129-d",
            "8-14-d",
            "21-028-d",
            "10-a-15",
            "8-36-d",
            "21-183-d",
            "21-143-d",
            "21-171-d",
            "21-137-d",
            "21-164-d",
            "26-b-25",
            "8-87-d",
            "8-66-d",
            "21-185-d",
            "21-086-d",
            "25-149",
            "10-a-27",
            "21-172-d",
            "8-85-1k",
            "21-120-d",
            "25-99",
            "26-c-17",
            "21-132-d",
            "8-97-d",
            "10-a-19",
            "21-103-d",
            "26-c-7",
            "10-a-11",
            "21-079-1k",
            "21-146-d",
            "21-134-d",
            "26-b-17",
            "21-215-d",
            "21-102-d",
            "21-094-d",
            "26-c-19",
            "21-194-d",
            "26-c-9",
            "21-108-d",
            "10-a-7",
            "8-57-d",
            "21-061-d",
            "8-58-1k",
            "26-d-11",
            "8-82-d",
            "8-67-d",
            "21-123-d",
            "8-63-d",
            "21-209-1k",
            "10-a-1",
            "8-30-1k",
            "21-041-1k",
            "10-a-5",
            "8-83-1k",
            "10-a-9",
            "21-099-d",
            "8-49-d",
            "10-a-17",
            "10-a-3",
            "21-207-d",
            "25-101",
            "26-c-25",
            "21-144-d",
            "26-c-5",
            "21-180-d",
            "26-b-27-2",
            "8-56-1k",
            "10-a-13",
            "10-a-23",
            "26-b-27",
            "10-a-21",
            "25-137",
            "21-199-d",
            "8-75-1k",
            "25-145",
            "21-063-d",
            "8-79-d",
            "21-189-d",
            "25-127"
    )
    /**
     * Book 7, level 1, category 2, loaded locked. "d9-13-35" in this list is the name
     * modifyExerciseVer1_1 replaces with "d9-18-193-3k".
     */
    private val KihonLev1 = listOf(
            "a1-22-7",
            "a3-22-12",
            "a4-22-13",
            "a5-22-14",
            "a6-9-7",
            "a7-22-15",
            "a8-22-16",
            "a9-22-17",
            "a10-22-24",
            "a12-22-26-2",
            "a13-22-26-3",
            "a14-22-26",
            "a15-22-27",
            "a16-22-28",
            "a17-22-29",
            "a18-22-30",
            "a19-22-31",
            "a20-22-32",
            "a21-22-36",
            "a22-22-37",
            "b1-13-1",
            "b2-13-3",
            "b3-13-2",
            "b4-13-8",
            "b5-13-4",
            "b6-13-4-2",
            "b7-13-5",
            "b8-9-1",
            "b9-9-2",
            "b10-9-3",
            "b11-13-7",
            "b12-13-9",
            "b13-18-208-5k",
            "b14-9-103",
            "b15-9-92",
            "b17-12-b-60",
            "b18-13-10",
            "b19-13-11",
            "b20-13-12",
            "b21-13-39",
            "b22-13-40",
            "b23-13-41",
            "b24-13-42",
            "b25-13-43",
            "b26-13-44",
            "b27-13-45",
            "b28-13-48",
            "b29-13-49",
            "c1-13-14",
            "c2-13-15",
            "c3-13-16",
            "c4-13-17",
            "c5-13-18",
            "c6-22-b-8",
            "c7-22-b-9",
            "c8-22-b-9-2",
            "c9-22-b-25",
            "c10-13-20",
            "c11-22-b-27",
            "c13-22-b-28",
            "c15-13-21",
            "c16-13-21-2",
            "d1-22-d-1",
            "d2-22-d-2",
            "d3-22-d-3",
            "d4-22-d-4",
            "d5-22-d-5",
            "d6-22-d-7",
            "d7-22-d-8",
            "d8-13-30",
            "d9-13-35",
            "d10-13-36",
            "d11-22-d-10",
            "d12-13-22",
            "d13-22-e-2",
            "d14-22-e-3",
            "d15-22-e-5",
            "d16-22-e-6",
            "d17-22-e-8",
            "d18-22-e-9",
            "d19-22-e-10",
            "d21-22-c-1-2",
            "d22-22-c-1",
            "d23-22-c-3",
            "d24-22-c-5",
            "d25-22-c-6",
            "d26-22-c-9",
            "d27a-22-c-11",
            "d27b-8-34-2k",
            "d28-13-38"
    )
    /**
     * Book 7, level 2, loaded locked and numbered from 1.
     */
    private val KihonLev2 = listOf(
            "e1-13-51",
            "e2-13-52",
            "e3-22-n-3",
            "e4-13-53",
            "e5-22-n-5",
            "e6-22-n-6",
            "e7-22-n-7",
            "e9-22-n-9",
            "e10-13-54",
            "e11-13-55",
            "e12-22-f-33",
            "e13--19-7",
            "f1-13-56",
            "f2-9-45",
            "f3-13-57",
            "f4-22-q-4",
            "f5-13-58",
            "f6-13-59",
            "f7-9-23",
            "f8-9-24",
            "f9-13-61",
            "f10-9-35",
            "f11-13-60",
            "f12-13-62",
            "f13-13-63",
            "g1-9-37",
            "g2-22-f-27",
            "g3-22-f-28",
            "g4-13-69",
            "g5-9-33",
            "g6--1-40",
            "g7--1-41",
            "g8-22-q-3",
            "g9-9-25",
            "g10-22-f-24",
            "h1-22-f-6",
            "h2-13-65",
            "h3-22-f-9",
            "h4-22-f-10",
            "h5-13-66",
            "h6-22-f-11",
            "h7-22-f-12",
            "h8-22-f-13",
            "h9-22-f-34",
            "h10-22-f-35",
            "i1-13-70",
            "i3-13-71-2",
            "i4-13-71",
            "i5-13-72",
            "i6-13-73",
            "i7-13-74",
            "i8-13-75",
            "i9-13-76",
            "i10-13-77",
            "i11-13-78",
            "j1-22-g-1",
            "j2-22-g-1-1",
            "j3-22-g-1-2",
            "j4-22-g-1-2-2",
            "j5-22-g-1-3",
            "j6-13-80",
            "j7-13-81",
            "j8-13-82",
            "j9-13-83",
            "j10-13-91",
            "j11-13-92",
            "j12-13-90",
            "j13-13-89",
            "j14-13-84",
            "j15-13-85",
            "j16-13-86",
            "j17-22-g-26",
            "j18-13-87",
            "j19-13-88",
            "k1-13-96",
            "k2-22-g2-2",
            "k3-22-g2-4",
            "k4-13-97",
            "k5-13-98",
            "k6-13-99",
            "k7-22-g2-6",
            "k9-22-g2-8",
            "k11-13-102",
            "k12-22-g2-10",
            "k14-13-107",
            "k15-13-104",
            "k16-13-105",
            "k17-13-100",
            "k18-13-101",
            "k19-13-103"
    )
    /**
     * Book 7, level 3, loaded locked and numbered from 1.
     */
    private val KihonLev3 = listOf(
            "m1-13-b-2",
            "m2-13-b-3",
            "m3-13-b-4",
            "m4-27-4",
            "m5-27-5",
            "m6-13-b-5",
            "m7-13-b-6",
            "m8-27-6",
            "m9-13-b-7",
            "m10-13-b-8",
            "m11-27-7",
            "m12-27-10",
            "n13-13-b-9",
            "n14-22-m-13",
            "n15-13-b-10",
            "n16-22-m-25",
            "n17-27-1",
            "n18-13-b-11",
            "n19-22-m-26",
            "n20--5-d-6",
            "n21-13-b-12",
            "n22-27-2",
            "n23-27-2-2",
            "n24-22-q-2",
            "n25-13-b-13",
            "n26-22-m-28",
            "n27-22-m-29",
            "n28-22-m-31",
            "n29-22-m-32",
            "n30-22-m-34",
            "n31-13-b-14",
            "n32-22-o-3",
            "n33-22-o-4",
            "n34-13-b-15",
            "n35-13-b-16-2",
            "n36-13-b-16",
            "n37-13-b-17-2",
            "n38-13-b-17",
            "n39-13-b-18",
            "n40-13-b-19",
            "n41-13-b-20",
            "n42--5-b-20",
            "n43-13-b-21",
            "n44-13-b-22",
            "n45-13-b-23",
            "n46-13-b-24",
            "n47-13-b-25",
            "n48-13-b-26",
            "n49--25-73",
            "n50-27-3",
            "n51-27-9",
            "n52-22-o-11",
            "n53--25-91",
            "n54-22-o-14",
            "n55-27-8-1",
            "n56-27-8-2",
            "n57-27-8-3",
            "n58-22-o-18",
            "n59-22-o-20",
            "n60-22-o-23",
            "n61--26-c-15",
            "n62--26-c-15-2",
            "n63-22-o-30",
            "n64-22-o-31",
            "n65-1-22-o-32",
            "n66-2-13-b-27",
            "n67--5-d-4",
            "n68-13-b-28",
            "n69-13-b-29",
            "n70-13-b-30",
            "p71-27-11",
            "p72-27-12",
            "p73-13-b-32",
            "p74--25-82",
            "p75-13-b-33",
            "p76-13-b-34",
            "p77-13-b-35",
            "p78-13-b-36",
            "p79-13-b-37",
            "p80-13-b-38",
            "p81-22-q-6",
            "p82-22-p-17",
            "p83-22-p-18",
            "p84-22-p-19",
            "p85-22-p-21",
            "p86-22-p-22",
            "p87-22-p-23",
            "p88-22-q-5",
            "p89-22-p-24",
            "p90-22-p-25"
    )
    /**
     * Used only by addExerciseVer1_1, which loads it into book 9, level 1 with version 4.
     */
    private val IntPack2Lev1 = listOf(
            "12-13",
            "19-11",
            "12-28",
            "23-499-9k",
            "23-083-8k",
            "11-10",
            "23-367-7k",
            "19-6",
            "5-30",
            "5-b-13",
            "23-454-7k",
            "5-2",
            "12-7",
            "23-354-7k",
            "12-6",
            "23-408-8k",
            "23-428-7k",
            "23-384-9k",
            "11-11",
            "5-19",
            "5-13",
            "23-148-7k",
            "5-10",
            "23-101-9k",
            "23-250-8k",
            "11-5",
            "23-379-7k",
            "12-12",
            "12-26",
            "23-006-8k",
            "19-15",
            "19-2",
            "5-4",
            "11-4",
            "11-3",
            "23-374-8k",
            "23-261-7k",
            "19-8",
            "23-008-7k",
            "5-29",
            "5-b-2",
            "23-011-7k",
            "23-416-7k",
            "5-b-1",
            "19-12",
            "12-16",
            "11-15",
            "19-14",
            "23-400-8k",
            "23-439-7k",
            "11-23",
            "11-1",
            "12-23",
            "23-370-9k",
            "12-17",
            "23-386-7k",
            "23-485-8k",
            "23-368-9k",
            "5-23",
            "23-392-9k",
            "5-b-12",
            "23-318-9k",
            "12-4",
            "5-b-3",
            "23-366-9k",
            "23-398-9k",
            "23-341-8k",
            "23-317-9k",
            "12-24",
            "19-3",
            "23-348-9k",
            "23-389-9k",
            "23-343-7k",
            "23-352-9k",
            "12-2",
            "23-002-7k",
            "5-b-14",
            "11-7",
            "23-126-7k",
            "23-401-7k",
            "23-364-9k",
            "11-21",
            "11-2",
            "19-1",
            "23-009-7k",
            "11-16",
            "11-22",
            "23-014-7k",
            "5-e-15",
            "5-6"
    )
    /**
     * Book 9, level 2, loaded locked by addExerciseVer1_1. "18-348-4k" is not here; it sits in
     * IntPack2Lev3.
     */
    private val IntPack2Lev2 = listOf(
            "1-36",
            "18-481-6k",
            "18-338-6k",
            "18-216-5k",
            "18-276-5k",
            "18-475-6k",
            "18-340-5k",
            "18-308-6k",
            "18-441-6k",
            "18-460-6k",
            "18-347-6k",
            "18-247-6k",
            "18-425-5k",
            "18-407-5k",
            "1-176",
            "18-201-5k",
            "18-372-5k",
            "1-56",
            "18-268-5k",
            "18-454-6k",
            "1-151",
            "18-456-5k",
            "1-171",
            "1-136",
            "1-116",
            "18-351-5k",
            "1-156",
            "18-319-6k",
            "18-397-6k",
            "18-188-6k",
            "18-200-6k",
            "18-197-6k",
            "1-111",
            "1-121",
            "1-91",
            "18-355-5k",
            "18-242-5k",
            "18-231-5k",
            "18-205-5k",
            "18-413-6k",
            "18-418-6k",
            "18-305-5k",
            "18-476-5k",
            "18-246-5k",
            "18-398-6k",
            "1-71",
            "18-180-6k",
            "18-228-6k",
            "1-146",
            "18-220-5k",
            "18-373-6k",
            "18-467-5k",
            "18-327-5k",
            "18-366-5k",
            "18-393-5k",
            "18-303-6k",
            "1-126",
            "1-141",
            "1-51",
            "18-455-5k",
            "18-230-5k",
            "18-489-5k",
            "1-81",
            "1-161",
            "18-273-5k",
            "1-86",
            "18-301-6k",
            "18-267-6k",
            "18-484-6k",
            "1-101",
            "18-261-6k",
            "18-461-5k",
            "1-76",
            "1-46",
            "18-477-5k",
            "18-223-6k",
            "18-295-5k",
            "18-388-6k",
            "18-352-5k",
            "18-396-5k",
            "18-376-5k",
            "1-166",
            "18-232-6k",
            "1-96",
            "18-196-6k",
            "18-345-5k",
            "18-296-5k",
            "18-482-5k",
            "18-328-5k",
            "18-496-5k"
    )
    /**
     * Book 9, level 3. "18-348-4k" in this list is the name modifyExerciseVer1_2_28 replaces with
     * "16-16".
     */
    private val IntPack2Lev3 = listOf(
            "18-253-3k",
            "18-472-3k",
            "18-183-3k",
            "18-445-4k",
            "18-194-4k",
            "18-288-4k",
            "18-202-3k",
            "18-234-3k",
            "18-386-4k",
            "18-212-4k",
            "18-221-3k",
            "18-317-3k",
            "18-238-4k",
            "9-121",
            "18-470-3k",
            "18-492-3k",
            "18-422-2-3k",
            "18-258-3k",
            "18-298-3k",
            "9-108",
            "18-449-4k",
            "18-215-3k",
            "18-204-4k",
            "18-440-4k",
            "18-362-4k",
            "9-124",
            "18-243-4k",
            "18-213-3k",
            "18-466-4k",
            "18-211-4k",
            "18-271-4k",
            "18-389-4k",
            "18-222-3k",
            "18-322-4k",
            "18-446-3k",
            "18-262-4k",
            "18-382-3k",
            "18-381-3k",
            "18-458-4k",
            "9-109",
            "9-102",
            "18-442-4k",
            "18-495-4k",
            "18-248-3k",
            "9-117",
            "18-263-3k",
            "18-469-4k",
            "18-491-4k",
            "18-256-4k",
            "18-297-4k",
            "18-423-3k",
            "18-190-4k",
            "18-335-3k",
            "18-226-4k",
            "18-433-4k",
            "18-325-3k",
            "18-459-4k",
            "18-486-3k",
            "18-195-4k",
            "18-361-3k",
            "9-107",
            "18-264-4k",
            "18-283-4k",
            "18-452-3k",
            "18-331-4k",
            "18-284-4k",
            "9-122",
            "18-363-4k",
            "18-349-4k",
            "18-281-3k",
            "18-392-4k",
            "18-367-3k",
            "18-360-4k",
            "18-479-4k",
            "9-178",
            "18-239-3k",
            "18-240-4k",
            "18-377-3k",
            "18-332-4k",
            "18-219-4k",
            "18-464-4k",
            "18-473-4k",
            "18-348-4k",
            "9-101",
            "18-203-3k",
            "18-471-4k",
            "18-330-3k",
            "18-182-3k",
            "9-125",
            "18-321-3k"
    )

}
