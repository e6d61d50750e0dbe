/*
 * Static front for social-network requests. Each request method (all but addPermissions) logs its
 * arguments through Log, looks up the current Activity from ActivityManager, and hands the request
 * to the FacebookImpl singleton with a wrapper listener. When no Activity is available, the method
 * builds a failure Result with code 196610 and logs it. It then calls the caller's listener at
 * once on the calling thread with empty data, and FacebookImpl is never reached. Otherwise the
 * wrapper logs whatever result FacebookImpl delivers and posts the call to the caller's listener
 * onto that Activity's UI thread. The nested interfaces are the callback shapes for these
 * requests, and FacebookProfile carries one profile and builds its picture URLs.
 */
package com.zalvovan;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.zalvovan.core.ActivityManager;
import com.zalvovan.facebook.FacebookImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Facebook {
    private final static String TAG = Facebook.class.getName();
    public final static String CHANNEL_NAME = "Facebook";
    /**
     * Shared, mutable and static, set only by addPermissions; it holds whatever list reference was
     * last passed, or null until then.
     */
    public static List<String> facebookPermissions = null;

    /**
     * 메시지, 제목, 사진, 링크, 캡션, 설명이 공유된 게시물을 페이스북에 게시한다.
     * @param message 메시지
     * @param name 제목
     * @param pictureURL 사진 URL
     * @param href 링크 URL
     * @param caption 캡션
     * @param description 설명
     * @param listener 콜백 리스너
     */
    public static void postStatusUpdate(final String message, final String name, final String pictureURL,
                                        final String href, final String caption, final String description,
                                        final PostStatusUpdateListener listener) {
        // Builds the argument dump used by both the call log and the debug log; String.format
        // renders null arguments as the text null and the listener through its toString, so a null
        // listener still logs.
        String str = String.format("Parameters\n" +
                        "message : %s\n" +
                        "name : %s\n" +
                        "picture : %s\n" +
                        "link : %s\n" +
                        "caption : %s\n" +
                        "description : %s\n" +
                        "listener : %s",
                message, name, pictureURL, href, caption, description, listener);
        // Written as the call entry whether or not the request can proceed; the matching callback
        // entry is written either in the early-failure branch below or inside the wrapper.
        Log.APICalled("void Facebook.postStatusUpdate()", str);
        Log.d(TAG, str);

        // The Activity serves two roles: its presence is the precondition for the request, and it
        // is the thread target for the later callback.
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            // Failure result for a missing Activity; the log text names Session.createSession as
            // the call expected to have registered one.
            Result result = new Result(196610,
                    "Activity is null");
            str = result.toString();
            Log.d(TAG, "postStatusUpdate_callback " + str);
            Log.APICallback("void Facebook.postStatusUpdate()", str);
            // In this branch the listener runs synchronously on the caller's thread, before
            // postStatusUpdate returns, unlike the success path, which posts to the UI thread.
            if (listener != null) {
                listener.onPost(result);
            }
            return;
        }

        // Wrapper given to FacebookImpl in place of the caller's listener, so every result
        // FacebookImpl reports through it is logged before it reaches the caller; it captures the
        // Activity found above.
        final PostStatusUpdateListener newListener = new PostStatusUpdateListener() {
            @Override
            public void onPost(final Result result) {
                String str = result.toString();
                Log.d(TAG, "postStatusUpdate_callback " + str);
                Log.APICallback("void Facebook.postStatusUpdate()", str);
                if (listener != null) {
                    // Moves delivery onto the Activity's main thread so the caller's listener can
                    // touch views from whatever thread FacebookImpl reports on; the two log lines
                    // above run on the reporting thread itself.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPost(result);
                        }
                    });
                }
            }
        };

        // The result reaches the caller only through newListener, never as a return value.
        FacebookImpl.getInstance().postStatusUpdate(message, name, pictureURL, href, caption, description, newListener);
    }

    /**
     * 제목, 사진, 링크, 캡션, 설명이 공유된 게시물을 페이스북에 게시한다.
     * @param name 제목
     * @param pictureURL 사진 URL
     * @param href 링크 URL
     * @param caption 캡션
     * @param description 설명
     * @param extras 추가 정보
     * @param listener 콜백 리스너
     */
    public static void postStatusUpdate(final String name, final String pictureURL, final String href,
                                        final String caption, final String description, final Map<String, String> extras,
                                        final PostStatusUpdateListener listener) {
        // Same flow as the message overload, but this variant sends no message text and takes an
        // extras map, whose toString appears in the dump.
        String str = String.format("Parameters\n" +
                        "name : %s\n" +
                        "picture : %s\n" +
                        "link : %s\n" +
                        "caption : %s\n" +
                        "description : %s\n" +
                        "extras : %s\n" +
                        "listener : %s",
                name, pictureURL, href, caption, description, extras, listener);
        Log.APICalled("void Facebook.postStatusUpdate()", str);
        Log.d(TAG, str);

        // Same missing-Activity precondition as the message overload, with code 196610 reported
        // synchronously.
        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610,
                    "Activity is null");
            str = result.toString();
            Log.d(TAG, "postStatusUpdate_callback " + str);
            Log.APICallback("void Facebook.postStatusUpdate()", str);
            if (listener != null) {
                listener.onPost(result);
            }
            return;
        }

        final PostStatusUpdateListener newListener = new PostStatusUpdateListener() {
            @Override
            public void onPost(final Result result) {
                String str = result.toString();
                Log.d(TAG, "postStatusUpdate_callback " + str);
                Log.APICallback("void Facebook.postStatusUpdate()", str);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPost(result);
                        }
                    });
                }
            }
        };

        // The extras map is passed on as given; this method neither copies nor checks it.
        FacebookImpl.getInstance().postStatusUpdate(name, pictureURL, href, caption, description, extras, newListener);
    }

    /**
     * 페이스북 권한을 추가한다.
     * @param permissions 권한 리스트
     */
    public static void addPermissions(final List<String> permissions) {
        // Replaces rather than appends: a second call discards the first list, and the stored
        // value is the caller's own list object, so later changes the caller makes to it show
        // through.
        facebookPermissions = permissions;
    }

    /**
     * 페이스북 초대친구 목록에서 삭제한다.
     * @param playerIDList 초대친구 리스트
     * @param listener 콜백 리스너
     */
    public static void deleteInviters(final List<String> playerIDList, final DeleteInvitersListener listener) {
        // The ID list is logged by its toString; a null list logs as null and is still forwarded.
        String str = String.format("Parameters\n" +
                        "playerIDList : %s\n" +
                        "listener : %s",
                playerIDList, listener);
        Log.APICalled("void Facebook.deleteInviters()", str);
        Log.d(TAG, str);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610,
                    "Activity is null");
            str = result.toString();
            Log.d(TAG, "deleteInvitersListener_callback " + str);
            Log.APICallback("void Facebook.deleteInviters()", str);
            // A missing Activity is reported to onDelete at once, on the calling thread.
            if (listener != null) {
                listener.onDelete(result);
            }
            return;
        }

        // Logs under the deleteInvitersListener_callback label and forwards the same Result object
        // on the UI thread.
        final DeleteInvitersListener newListener = new DeleteInvitersListener() {
            @Override
            public void onDelete(final Result result) {
                String str = result.toString();
                Log.d(TAG, "deleteInvitersListener_callback " + str);
                Log.APICallback("void Facebook.deleteInviters()", str);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDelete(result);
                        }
                    });
                }
            }
        };

        FacebookImpl.getInstance().deleteInviters(playerIDList, newListener);
    }

    /**
     * 게임 초대 요청
     * @param message 메시지
     * @param title 제목
     * @param listener 콜백 리스너
     */
    public static void inviteFriends(final String message, final String title, final InviteFriendsListener listener) {
        String str = String.format("Parameters\n" +
                        "message : %s\n" +
                        "title : %s\n" +
                        "listener : %s",
                message, title, listener);
        Log.APICalled("void Facebook.inviteFriends()", str);
        Log.d(TAG, str);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610,
                    "Activity is null");
            // This list exists only for the log line; the listener below receives a separate new
            // empty list, so the caller never holds the logged instance.
            List<String> facebookIDList = new ArrayList<String>();
            str = result + "\n" +
                    "facebookIDList : " + facebookIDList;
            Log.d(TAG, "inviteFriends_callback " + str);
            Log.APICallback("void Facebook.inviteFriends()", str);
            if (listener != null) {
                // In this branch the caller gets an empty list, not null, so it can iterate
                // without a null check.
                listener.onInvite(result, new ArrayList<String>());
            }
            return;
        }

        // Passes facebookIDList through exactly as FacebookImpl supplies it, after logging it
        // alongside the Result.
        final InviteFriendsListener newListener = new InviteFriendsListener() {
            @Override
            public void onInvite(final Result result, final List<String> facebookIDList) {
                String str = result + "\n" +
                        "facebookIDList : " + facebookIDList;
                Log.d(TAG, "inviteFriends_callback " + str);
                Log.APICallback("void Facebook.inviteFriends()", str);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onInvite(result, facebookIDList);
                        }
                    });
                }
            }

        };

        FacebookImpl.getInstance().inviteFriends(message, title, newListener);
    }

    /**
     * 사진과 메시지가 공유된 게시물을 페이스북에 게시한다.
     * @param message 메시지
     * @param bitmap 사진 비트맵 객체
     * @param listener 콜백 리스너
     */
    public static void postPhoto(final String message, final Bitmap bitmap, final PostPhotoListener listener) {
        // The Bitmap appears in the log only through its toString, not its pixels.
        String str = String.format("Parameters\n" +
                        "message : %s\n" +
                        "image : %s\n" +
                        "listener : %s",
                message, bitmap, listener);
        Log.APICalled("void Facebook.postPhoto()", str);
        Log.d(TAG, str);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610,
                    "Activity is null");
            str = result.toString();
            Log.d(TAG, "postPhoto_callback " + str);
            Log.APICallback("void Facebook.postPhoto()", str);
            if (listener != null) {
                listener.onPost(result);
            }
            return;
        }
        // Same log-then-post-to-UI-thread wrapper as postStatusUpdate, under the
        // postPhoto_callback label.
        final PostPhotoListener newListener = new PostPhotoListener() {
            @Override
            public void onPost(final Result result) {
                String str = result.toString();
                Log.d(TAG, "postPhoto_callback " + str);
                Log.APICallback("void Facebook.postPhoto()", str);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPost(result);
                        }
                    });
                }
            }
        };

        // The same Bitmap object is handed to FacebookImpl.
        FacebookImpl.getInstance().postPhoto(message, bitmap, newListener);
    }

    /**
     * 페이스북 친구 목록을 요청한다.
     * @param listener 콜백 리스너
     */
    public static void requestFriends(final RequestFriendsListener listener) {
        // Only the listener is logged, since this request has no other arguments.
        String str = String.format("Parameters\n" +
                        "listener : %s",
                listener);
        Log.APICalled("void Facebook.requestFriends()", str);
        Log.d(TAG, str);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610,
                    "Activity is null");
            // Log-only empty list; onReceived gets a fresh empty list below, never null.
            List<FacebookProfile> facebookProfileList = new ArrayList<FacebookProfile>();
            str = result + "\n" +
                    "facebookProfileList : " + facebookProfileList;
            Log.d(TAG, "requestFriends_callback " + str);
            Log.APICallback("void Facebook.requestFriends()", str);
            if (listener != null) {
                listener.onReceived(result, new ArrayList<FacebookProfile>());
            }
            return;
        }

        final RequestFriendsListener newListener = new RequestFriendsListener() {
            @Override
            public void onReceived(final Result result,
                                   final List<FacebookProfile> facebookProfileList) {
                String str = result + "\n" +
                        "facebookProfileList : " + facebookProfileList;
                Log.d(TAG, "requestFriends_callback " + str);
                Log.APICallback("void Facebook.requestFriends()", str);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result, facebookProfileList);
                        }
                    });
                }
            }
        };

        // Friends are requested through requestFBFriends; the wrapper delivers the profile list on
        // the UI thread unchanged.
        FacebookImpl.getInstance().requestFBFriends(newListener);
    }

    /**
     * 페이스북 초대친구 목록이 요청된다.
     * @param listener 콜백 리스너
     */
    public static void requestInviters(final RequestInvitersListener listener) {
        String str = String.format("Parameters\n" +
                        "listener : %s",
                listener);
        Log.APICalled("void Facebook.requestInviters()", str);
        Log.d(TAG, str);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610,
                    "Activity is null");
            // Same log-only empty list as in requestFriends; the listener receives its own new
            // empty list.
            List<FacebookProfile> inviterFacebookProfileList = new ArrayList<FacebookProfile>();
            str = result + "\n" +
                    "inviterFacebookProfileList : " + inviterFacebookProfileList;
            Log.d(TAG, "requestInviters_callback " + str);
            Log.APICallback("void Facebook.requestInviters()", str);
            if (listener != null) {
                listener.onReceived(result, new ArrayList<FacebookProfile>());
            }
            return;
        }

        final RequestInvitersListener newListener = new RequestInvitersListener() {
            @Override
            public void onReceived(final Result result,
                                   final List<FacebookProfile> inviterFacebookProfileList) {
                String str = result + "\n" +
                        "inviterFacebookProfileList : " + inviterFacebookProfileList;
                Log.d(TAG, "requestInviters_callback " + str);
                Log.APICallback("void Facebook.requestInviters()", str);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result, inviterFacebookProfileList);
                        }
                    });
                }
            }
        };
        FacebookImpl.getInstance().requestInviters(newListener);
    }

    /**
     * 페이스북 정보를 요청한다.
     * @param listener 콜백 리스너
     */
    public static void requestMyProfile(final RequestMyProfileListener listener) {
        String str = String.format("Parameters\n" +
                        "listener : %s",
                listener);
        Log.APICalled("void Facebook.requestMyProfile()", str);
        Log.d(TAG, str);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610,
                    "Activity is null");
            // Placeholder profile for the log. It comes from the no-argument constructor, so its
            // ID and name are empty strings, and its toString shows picture URLs with an empty ID
            // segment.
            FacebookProfile profile = new FacebookProfile();
            str = result + "\n" +
                    "profile : " + profile;
            Log.d(TAG, "requestMyProfile_callback " + str);
            Log.APICallback("void Facebook.requestMyProfile()", str);
            if (listener != null) {
                // The caller gets another such empty profile, not null, so getName and
                // getFacebookID return empty strings in this failure case.
                listener.onReceived(result, new FacebookProfile());
            }
            return;
        }

        final RequestMyProfileListener newListener = new RequestMyProfileListener() {
            @Override
            public void onReceived(final Result result, final FacebookProfile profile) {
                String str = result + "\n" +
                        "profile : " + profile;
                Log.d(TAG, "requestMyProfile_callback " + str);
                Log.APICallback("void Facebook.requestMyProfile()", str);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result, profile);
                        }
                    });
                }
            }
        };
        FacebookImpl.getInstance().requestMyProfile(newListener);
    }

    /**
     * 페이스북 프로필 정보를 요청한다.
     * @param channelIDList 사용자 계정 ID 리스트
     * @param listener 콜백 리스너
     */
    public static void requestProfiles(final List<String> channelIDList, final RequestProfilesListener listener) {
        String str = String.format("Parameters\n" +
                        "channelIDList : %s\n" +
                        "listener : %s",
                channelIDList, listener);
        Log.APICalled("void Facebook.requestProfiles()", str);
        Log.d(TAG, str);

        final Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            Log.e(TAG, "Session.createSession(Activity activity) not called");
            Result result = new Result(196610,
                    "Activity is null");
            // Unlike the other list requests, the failure log holds only the Result, without the
            // empty map.
            str = result.toString();
            Log.d(TAG, "requestProfiles_callback " + str);
            Log.APICallback("void Facebook.requestProfiles()", str);
            if (listener != null) {
                // The caller receives an empty HashMap rather than null.
                listener.onReceived(result, new HashMap<String, String>());
            }
            return;
        }
        final RequestProfilesListener newListener = new RequestProfilesListener() {
            @Override
            public void onReceived(final Result result, final Map<String, String> profilesMap) {
                String str = result + "\n" +
                        "profilesMap : " + profilesMap;
                Log.d(TAG, "requestProfiles_callback " + str);
                Log.APICallback("void Facebook.requestProfiles()", str);
                if (listener != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceived(result, profilesMap);
                        }
                    });
                }
            }
        };

        // channelIDList is forwarded as given, and a null list logs as null above.
        FacebookImpl.getInstance().requestProfiles(channelIDList, newListener);
    }

    /**
     * Callback for inviteFriends; on the missing-Activity path the ID list is empty, otherwise it
     * is whatever FacebookImpl supplies.
     */
    public interface InviteFriendsListener {
        /**
         * 초대 친구 요청 결과를 받는다.
         * @param result 결과 객체
         * @param facebookIDList 친구 ID 목록
         */
        void onInvite(Result result, List<String> facebookIDList);
    }

    /**
     * Callback shared by both postStatusUpdate overloads.
     */
    public interface PostStatusUpdateListener {
        /**
         * 페이스북에 게시물을 게시 결과를 받는다.
         * @param result 결과 객체
         */
        void onPost(Result result);
    }

    /**
     * Callback for postPhoto; its shape matches PostStatusUpdateListener, but the types are
     * distinct, so one cannot be passed where the other is expected.
     */
    public interface PostPhotoListener {
        /**
         * 페이스북에 게시물을 게시 결과를 받는다.
         * @param result 결과 객체
         */
        void onPost(Result result);
    }

    /**
     * Callback for requestFriends; receives an empty list when no Activity is available.
     */
    public interface RequestFriendsListener {
        /**
         * 페이스북 친구 목록을 요청한 응답을 받는다.
         * @param result 결과 객체
         * @param facebookProfileList 페이스북 친구 목록
         */
        void onReceived(Result result, List<FacebookProfile> facebookProfileList);
    }

    /**
     * Callback for deleteInviters, carrying only the Result.
     */
    public interface DeleteInvitersListener {
        /**
         * 페이스북 초대친구 삭제를 요청한 응답을 받는다.
         * @param result 결과 객체
         */
        void onDelete(Result result);
    }

    /**
     * Callback for requestInviters; receives an empty list when no Activity is available.
     */
    public interface RequestInvitersListener {
        /**
         * 페이스북 초대친구 목록을 요청한 응답을 받는다.
         * @param result 결과 객체
         * @param inviterFacebookProfileList 초대친구 리스트
         */
        void onReceived(Result result, List<FacebookProfile> inviterFacebookProfileList);
    }

    /**
     * Callback for requestProfiles; receives an empty map when no Activity is available.
     */
    public interface RequestProfilesListener {
        /**
         * 페이스북 프로필 정보를 요청한 응답을 받는다.
         * @param result 결과 객체
         * @param profilesMap 프로필 정보
         */
        void onReceived(Result result, Map<String, String> profilesMap);
    }

    /**
     * Callback for requestMyProfile; receives an empty FacebookProfile, not null, when no Activity
     * is available.
     */
    public interface RequestMyProfileListener {
        /**
         * 페이스북 정보를 요청한 응답을 받는다.
         * @param result 결과 객체
         * @param profile 페이스북 프로필 정보
         */
        void onReceived(Result result, FacebookProfile profile);
    }

    /**
     * 페이스북 프로필 정보
     */
    public static class FacebookProfile {
        /**
         * Format with two slots: the account ID first, then the picture size, filled with LARGE or
         * SMALL below.
         */
        private final static String FACEBOOK_PICTURE_URL = "https://graph.facebook.com/%s/picture?type=%s";
        private final String LARGE = "large";
        private final String SMALL = "small";
        private String playerID = null;
        private String facebookID = null;
        private String name = null;
        /**
         * Caches for the two no-argument URL getters; null means not built yet.
         */
        private String profileImageURL = null;
        private String profileThumbnailImageURL = null;
        /**
         * Starts the ID and name fields as empty strings instead of null, so their getters return
         * usable strings; this is the form handed out when a request fails early.
         */
        public FacebookProfile() {

            playerID = new String();
            facebookID = new String();
            name = new String();
        }

        /**
         * Stores the values as given, nulls included; the URL caches stay empty until first asked
         * for.
         */
        public FacebookProfile(final String playerID, final String facebookID, final String name) {
            this.playerID = playerID;
            this.facebookID = facebookID;
            this.name = name;
        }

        /**
         * 게스트 계정 ID(playerID)
         *
         * @return 게스트 계정 ID(playerID)
         */
        public String getPlayerID() {
            return playerID;
        }

        /**
         * 페이스북 계정 ID
         *
         * @return 페이스북 계정 ID
         */
        public String getFacebookID() {
            return facebookID;
        }

        /**
         * 페이스북 이름
         *
         * @return 페이스북 이름
         */
        public String getName() {
            return name;
        }

        /**
         * 페이스북 상세 프로필 이미지 URL
         * @return 페이스북 상세 프로필 이미지 URL
         */
        public String getProfileImageURL() {
            // Built on first call from the facebookID present at that moment and reused
            // afterwards; with facebookID 123 the slots become 123 and large. A null facebookID
            // formats as the text null rather than throwing.
            if (profileImageURL == null) {
                profileImageURL = String.format(FACEBOOK_PICTURE_URL, facebookID, LARGE);
            }
            return profileImageURL;
        }

        /**
         * 페이스북 상세 프로필 썸네일 이미지 URL
         * @return 페이스북 상세 프로필 썸네일 이미지 URL
         */
        public String getProfileThumbnailImageURL() {
            // Same lazy build as getProfileImageURL, with the small size instead.
            if (profileThumbnailImageURL == null) {
                profileThumbnailImageURL = String.format(FACEBOOK_PICTURE_URL, facebookID, SMALL);
            }
            return profileThumbnailImageURL;
        }

        /**
         * 페이스북 프로필 이미지 URL
         * @param isThumbnail 썸네일 이미지 여부
         * @return 페이스북 프로필 이미지 URL
         */
        public String getProfileImageURL(final boolean isThumbnail) {
            // Unlike the cached getters, this one returns null for a null or empty ID and builds a
            // fresh string on every call, so it reflects the current facebookID.
            if( TextUtils.isEmpty(facebookID) == true ) {
                return null;
            }
            // true selects the small picture, false the large one.
            return isThumbnail ? String.format(FACEBOOK_PICTURE_URL, facebookID, SMALL) :
                    String.format(FACEBOOK_PICTURE_URL, facebookID, LARGE);
        }

        public void setPlayerID(final String id) {
            playerID = id;
        }

        public void setFacebookID(final String id) {
            facebookID = id;
        }

        public void setName(final String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            // Calls the two caching getters, so printing a profile fills both URL caches as a side
            // effect.
            return new StringBuffer().append("FacebookProfile{").
                    append("playerID=").append(playerID).append(",").
                    append("facebookID=").append(facebookID).append(",").
                    append("name=").append(name).append(",").
                    append("profileImageURL=").append(getProfileImageURL()).append(",").
                    append("profileThumbnailImageURL=").append(getProfileThumbnailImageURL()).
                    append("}").toString();
        }
    }
}
