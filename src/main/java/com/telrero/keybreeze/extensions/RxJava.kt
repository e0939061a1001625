/*
 * Main-thread delivery and pairing of two streams' latest values.
 */
package com.telrero.keybreeze.extensions

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.Observables

fun <T> Observable<T>.observeOnMain(): Observable<T> =
  observeOn(AndroidSchedulers.mainThread())

/**
 * First pair comes once both have emitted; then one per new item.
 */
infix fun <A, B> Observable<A>.and(other: Observable<B>): Observable<Pair<A, B>> =
  Observables.combineLatest(this, other)
