/*
 * Holds plain mutable fields for the voice room connection, the bound service, the microphone and
 * permission flow, and the proximity wake lock. Only voiceRoomId and voiceGeneration are volatile,
 * so writes to them become visible to other threads without locking.
 */
package com.obtalor.riderchat;

import android.os.PowerManager;

// LiveKit ses bağlantısı ve yakınlık sensörü için durum alanları.
final class RiderVoiceState {
VoiceRoomService voiceService;
boolean voiceServiceBound;
volatile String voiceRoomId;
VoiceRoomService.Session voiceSession;
String voiceRoomName;
boolean openMicOnConnect;
boolean voiceStartRequested;
int micPermissionGeneration = -1;
String phonePermissionRoomId;
Runnable pendingVoiceStart;
volatile int voiceGeneration = 0;
PowerManager.WakeLock roomEarpieceProximity;
boolean joiningRoom = false;
boolean leavingRoom = false;
boolean microphoneEnabled = false;
boolean connectingVoice = false;
String voiceMemberUid;
String viewedRoomId = null;
String viewedRoomName;
}
