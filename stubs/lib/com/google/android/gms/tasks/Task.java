/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.Task (served only from Google's Maven
 * repository): the result of the code-scanner stand-in, with the one member the app calls.
 */
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);
}
