package com.zalvovan.log;

import android.content.Context;

import com.zalvovan.Configuration;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.LogImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * 클라이언트에서 서버로 로깅하기 위한 클래스
 */
public class ZalvovanLog
{
	public static final String TAG = "ZalvovanLog";

	/**
	 * 회원로그 로그타입 
	 */
	public static final int ACCOUNT = 1;

	/**
	 * 게임시작 로그 타입
	 */
	public static final int GAME_START = 3;

	/**
	 * 앱 상태 로그 타입
	 */
	public static final int APP_STATUS = 4;
	
	/**
	 * 회원로그 - 로그타입 - 개별로그인 완료 
	 * @param context
	 */
	public static void signIn(Context context) {
		Map<String, Object> clientData = new HashMap<String, Object>();
		clientData.put("ChannelCode", 100);
		clientData.put("GameCode", ConfigurationImpl.getInstance().getGameCode());
		LogImpl.getInstance().sendPlatformLog(ZalvovanLog.ACCOUNT, 2, clientData);
	}

	/**
	 * 회원로그 - 로그타입 - 채널연동하기
	 * @param channelType
	 * @param channelUserId
	 */
	public static void connectToChannel(String channelType, String channelUserId) {
		Map<String, Object> clientData = new HashMap<String, Object>();

		clientData.put("ActionChannelType", channelType);
		clientData.put("ActionChannelUserId", channelUserId);
		clientData.put("GameCode", Configuration.getGameCode());

		LogImpl.getInstance().sendPlatformLog(ZalvovanLog.ACCOUNT, 8, clientData);
	}

	/**
	 * 회원로그 - 로그타입 - 채널 연동해제하기 
	 * @param channelType
	 * @param channelUserId
	 */
	public static void disconnecToChannel(String channelType, String channelUserId) {
		Map<String, Object> clientData = new HashMap<String, Object>();

		clientData.put("ActionChannelType", channelType);
		clientData.put("ActionChannelUserId", channelUserId);
		clientData.put("GameCode", Configuration.getGameCode());

		LogImpl.getInstance().sendPlatformLog(ZalvovanLog.ACCOUNT, 9, clientData);
	}

	/**
	 * 회원로그 - 로그타입 - 게임시작 
	 */
	public static void gameStart() {
		Map<String, Object> clientData = new HashMap<String, Object>();
		clientData.put("GameCode", Configuration.getGameCode());
		clientData.put("ChannelCode", 100);
		LogImpl.getInstance().sendPlatformLog(ZalvovanLog.GAME_START, 1, clientData);
	}

	/**
	 * 회원로그 - 로그타입 - 백그라운드 진입시
	 */
	public static void backGround() {
		Map<String, Object> clientData = new HashMap<String, Object>();
		clientData.put("GameCode", Configuration.getGameCode());

		LogImpl.getInstance().sendPlatformLog(ZalvovanLog.APP_STATUS, 1, clientData);
	}

	/**
	 * 회원로그 - 로그타입 - 포그라운드 진입시
	 */
	public static void foreGround() {
		Map<String, Object> clientData = new HashMap<String, Object>();
		clientData.put("GameCode", Configuration.getGameCode());

		LogImpl.getInstance().sendPlatformLog(ZalvovanLog.APP_STATUS, 2, clientData);
	}

	/**
	 * 회원로그 - 로그타입 - 월드설정
	 * @param worldId	월드 ID
	 */

	public static void sendSetWorldLog(String worldId) {
		Map<String, Object> clientData = new HashMap<String, Object>();
		clientData.put("GameCode", Configuration.getGameCode());
		clientData.put("WorldId", worldId);
		LogImpl.getInstance().sendPlatformLog(ZalvovanLog.ACCOUNT, 20, clientData);
	}

	/**
	 * 회원로그 - 로그타입 - 월드제거
	 * @param worldId	월드 ID
	 */

	public static void sendRemoveWorldLog(String worldId) {
		Map<String, Object> clientData = new HashMap<String, Object>();
		clientData.put("GameCode", Configuration.getGameCode());
		clientData.put("WorldId", worldId);
		LogImpl.getInstance().sendPlatformLog(ZalvovanLog.ACCOUNT, 21, clientData);
	}

	/**
	 * 커뮤니티 로그 타입
	 */
	public static final int COMMUNITY = 101;

	/**
	 * 회원로그 - 로그타입 - 버디리스트 가져오기
	 * 
	 * @param 플레이한  친구들의 수
	 * @param 플레이하지 않은 친구들의 수		
	 * @param 채널 코드
	 */
	public static void getBuddyList(int numberOfPlayBuddybyChannel, int numberOfUnplayBuddybyChannel,
			String channelCode) {
		Map<String, Object> clientData = new HashMap<String, Object>();
		clientData.put("PlayBuddy_CNT", numberOfPlayBuddybyChannel);
		clientData.put("UnplayBuddy_CNT", numberOfUnplayBuddybyChannel);
		clientData.put("GameCode", Configuration.getGameCode());
		clientData.put("ChannelCode", channelCode);

		LogImpl.getInstance().sendPlatformLog(ZalvovanLog.COMMUNITY, 1, clientData);
	}

	/**
	 * 회원로그 - 로그타입 - 게임에 접속하지 않는 직접 초대한 최대 친구수  
	 * @param 채널 코드
	 * @param 초대할 수 있는 친구들의 수
	 */
	public static void getInviteList(String channelCode, int numberOfInviteUser) {
		Map<String, Object> clientData = new HashMap<String, Object>();
		clientData.put("Invite_CNT", numberOfInviteUser);
		clientData.put("GameCode", Configuration.getGameCode());
		clientData.put("ChannelCode", channelCode);

		LogImpl.getInstance().sendPlatformLog(ZalvovanLog.COMMUNITY, 6, clientData);
	}

	/**
	 * 회원로그 - 로그타입 - 내 초대친구 목록  
	 * @param 채널 코드
	 */
	public static void getInviterList(String channelCode) {
		Map<String, Object> clientData = new HashMap<String, Object>();

		clientData.put("GameCode", Configuration.getGameCode());
		clientData.put("ChannelCode", channelCode);
		LogImpl.getInstance().sendPlatformLog(ZalvovanLog.COMMUNITY, 8, clientData);
	}

	/**
	 * 회원로그 - 로그타입 - 피드 게시하기
	 * @param 채널 코드
	 */
	public static void postStory(String channelCode) {
		Map<String, Object> clientData = new HashMap<String, Object>();
		clientData.put("GameCode", Configuration.getGameCode());
		clientData.put("ChannelCode", channelCode);

		LogImpl.getInstance().sendPlatformLog(ZalvovanLog.COMMUNITY, 3, clientData);
	}

	/**
	 * 회원로그 - 로그타입 - 내 프로파일 가져오기
	 * @param 채널 코드
	 */
	public static void getMyProfile(String channelCode) {
		Map<String, Object> clientData = new HashMap<String, Object>();
		clientData.put("GameCode", Configuration.getGameCode());
		clientData.put("ChannelCode", channelCode);

		LogImpl.getInstance().sendPlatformLog(ZalvovanLog.COMMUNITY, 7, clientData);
	}

	/**
	 * 회원로그 - 로그타입 - 직접 친구 삭제
	 * @param 채널 코드
	 */
	public static void deleteInviters(String channelCode) {
		Map<String, Object> clientData = new HashMap<String, Object>();
		clientData.put("GameCode", Configuration.getGameCode());
		clientData.put("ChannelCode", channelCode);

		LogImpl.getInstance().sendPlatformLog(ZalvovanLog.COMMUNITY, 9, clientData);
	}

	/**
	 * SDK 로그 타입
	 */
	public static final int SDK_VERSION = 6;

	/**
	 * SDK 로그 - 로그타입 - 신버전 런칭 시
	 * 
	 * @param String kitName(로그 데이터)
	 * @param String version(로그 데이터)
	 * @param String gameCode(로그 데이터)		
	 */
	public static void sendNewVersion(String kitName, String version, String gameCode) {
		Map<String, Object> clientData = new HashMap<String, Object>();

		clientData.put("kitName", kitName);
		clientData.put("version", version);
		clientData.put("gameCode", gameCode);

		LogImpl.getInstance().sendPlatformLog(ZalvovanLog.SDK_VERSION, 1, clientData);
	}

	/**
	 * 페이스북 로그 타입
	 */
	public static final int FACEBOOK_DEEP_LINK = 7777;

	public static void sendFacebookDeepLinkLog(Map<String, Object> clientData) {

		LogImpl.getInstance().sendPlatformLog(ZalvovanLog.FACEBOOK_DEEP_LINK, 1, clientData);
	}

	/**
	 * 지연시간 로그 타입
	 */
	public static final int Latency = 201;

	/**
	 * 데이터 로드 및 api 호출시 지연시간 로그
	 * 
	 * @param 로그 세부 타입
	 * @param clientData 
	 */
	public static void sendLatency(int type, Map<String, Object> clientData) {

		if (clientData.containsKey("Type")) {
			clientData.remove("Type");
		}

		LogImpl.getInstance().sendPlatformLog(ZalvovanLog.Latency, type, clientData);
	}
}
