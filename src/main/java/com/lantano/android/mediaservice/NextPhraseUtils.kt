package com.lantano.android.mediaservice

/*
   The logic to get new point index to play
 */
class NextPhraseUtils(
   private val repeatPhraseCount: Int,
   private val favoritesList: ArrayList<Int>,
   private val blackList: ArrayList<Int>
) {

   /**
    * With repeatPhraseCount 3, getNext returns the same id twice more before moving on. A count of
    * 1 or less never repeats.
    */
   private var phrasePlayedTimes: Int = 1

   /**
    * lastPointIndex is the last valid index. Favorites are searched first, ignoring the black
    * list: forward from currentId, then wrapping from 0. For example, current 4, last 5 and
    * favorites [1, 3] give 1.
    */
   fun getNext(currentId: Int, lastPointIndex: Int): Int {
      if (phrasePlayedTimes < repeatPhraseCount) {
         phrasePlayedTimes += 1
         return currentId
      } else {
         phrasePlayedTimes = 1
      }

      //playing and set favorite points
      if (favoritesList.size > 0) {
         //if we don't have other favorite points
         //we use it
         if (favoritesList.size == 1) {
            return favoritesList[0]
         }
         //look for the next favorite point from the current
         if (currentId <= lastPointIndex) {
            for (i in currentId..lastPointIndex) {
               if (favoritesList.contains(i) && (i != currentId)) {
                  return i
               }
            }
         }
         //looking for favorites point form first to current if current is last
         for (i in 0 until currentId) {
            if (favoritesList.contains(i)) {
               return i
            }
         }
      }

      if (currentId <= lastPointIndex) {
         for (i in currentId..lastPointIndex) {
            //if na black list we renew loop
            if (!blackList.contains(i) && (i != currentId)) {
               return i
            }
         }
      }

      for (i in 0 until currentId) {
         if (!blackList.contains(i)) {
            return i
         }
      }

      // Every other index is black-listed, so the current one plays again.
      return currentId
   }
}
