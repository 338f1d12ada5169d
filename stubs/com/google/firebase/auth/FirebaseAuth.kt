/*
 * Stand-in for Firebase Authentication, a sign-in service that is not rebuilt here: accounts live in
 * memory for the life of the process, with only the members that the app calls. Emails are kept in
 * lower case, as the real service returns them.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseUser internal constructor(val uid: String, val email: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuth private constructor() {
    private val passwords = HashMap<String, String>()
    private val users = HashMap<String, FirebaseUser>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signOut() {
        currentUser = null
    }

    @Synchronized
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val key = email.lowercase()
        if (key in users) return Tasks.forException(Exception("The email address is already in use by another account."))
        passwords[key] = password
        users[key] = FirebaseUser(UUID.randomUUID().toString(), key)
        return signIn(users.getValue(key))
    }

    @Synchronized
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val key = email.lowercase()
        if (passwords[key] != password) return Tasks.forException(Exception("The email or password is incorrect."))
        return signIn(users.getValue(key))
    }

    private fun signIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}
