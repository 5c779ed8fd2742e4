package com.solbera.model.service;

import com.solbera.model.domain.Klips;

/**
 * Every feed pages with start and count. For example, start 40 with count 20 asks for the third
 * page of twenty. Only getRecentKlips takes the polling flag, which is documented as whether to
 * include details.
 */
public interface NewContentService {

  /**
   * @param start
   *            - The start index for pagination
   * @param count
   *            - The number of results to be pulled down
   * @param polling
   *            - Whether to make this call include details
   * @return Klips type response containing the newest klips
   */
  Klips getRecentKlips(int start, int count, boolean polling);

  /**
   * @param start
   * @param count
   * @return Klips type response containing the most popular klips
   */
  Klips getPopularKlips(int start, int count);

  /**
   * @param start
   *            - The start index for pagination
   * @param count
   *            - The number of results to be pulled down
   * @return Klips type response containing the most viewed klips of the last
   *         day
   */
  Klips getMostViewedLastDayKlips(int start, int count);

  /**
   * @param start
   *            - The start index for pagination
   * @param count
   *            - The number of results to be pulled down
   * @return Klips type response containing the most viewed klips of the last
   *         week
   */
  Klips getMostViewedLastWeekKlips(int start, int count);

  /**
   * @param start
   *            - The start index for pagination
   * @param count
   *            - The number of results to be pulled down
   * @return Klips type response containing the most viewed klips of the last
   *         month
   */
  Klips getMostViewedLastMonthKlips(int start, int count);

  /**
   * @param start
   *            - The start index for pagination
   * @param count
   *            - The number of results to be pulled down
   * @return Klips type response containing the most viewed klips of all time
   */
  Klips getMostViewedEverKlips(int start, int count);

  /**
   * @param start
   *            - The start index for pagination
   * @param count
   *            - The number of results to be pulled down
   * @return Klips type response containing the favorite klips
   */
  Klips getFavoriteKlips(int start, int count);

  /**
   * @param start
   *            - The start index for pagination
   * @param count
   *            - The number of results to be pulled down
   * @return Klips type response containing the klips from followed by the
   *         logged in user
   */
  Klips getFollowingKlips(int start, int count);
  
  /**
   * Uses the same start and count paging as the other feeds. Unlike getRecentKlips it has no
   * polling flag, and unlike the most-viewed calls it states no time window.
   */
  Klips getRecentlyLikedKlips(int start, int count);

}
