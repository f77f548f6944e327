/*
 * Runs a network exchange on a worker thread that sends a phone number and verification code to a
 * server. start records a request mode and launches run: any mode but 1 posts a binary request and
 * lets parseResponse store the reply's type, flags, next URL and key bytes in static fields, then
 * switches the screen to state 29 or 31; mode 1 reuses those statics with NetConnection to fetch a
 * follow-up reply. Both branches bracket their work with GameState.beginNetwork and endNetwork and
 * leave a code in GameState.networkResult.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

//版权通信包
public final class NetworkGameClient implements Runnable {
	// 为0时进入状态29，否则进入状态31
	public static byte clientFlag = -1;
	public static String sessionId = null;
	// 用于传递url
	private static String responseText = null;
	// 与keyBytes联用
	private static byte keyLength = -1;
	/**
	 * Key of keyLength bytes read by parseResponse and handed to NetConnection by run.
	 */
	private static byte[] keyBytes;
	public static int sequenceNumber = 0;
	// 手机号码
	public static String phoneNumber = "";
	public static String verifyCode = ""; // 验证码

	public static Form menuForm;
	public static Form inputForm;
	public static TextField phoneField;
	public static TextField codeField;

	public static boolean dialogShown;
	// (发送url)
	private static String miscUrl;
	// 网络请求的url
	private static String serverUrl = "http://wap.games.example:9080/gs/gameserver.do";

	public static int clientType = 3;
	// 响应类型
	private static int responseType = -1;

	public static String noResponseMessage = "网络没有回应";
	public static String connectFailedMessage = "连接失败（请尝试开启/关闭代理重试）";
	public static String useProxyPrompt = "是否使用代理连线？";
	public static String activationPrompt = "激活《火焰之纹章》正式版需要通过网络验证,请确认。";

	public static String serverNotice = null;

	/**
	 * Set by start: 1 makes run follow up the last parsed reply, any other value sends the first
	 * request.
	 */
	private static int requestMode = -1;

	private static Thread workerThread = null;
	private static NetConnection connection;
	private static byte statusFlag;
	/**
	 * modeFlag from the reply decides reporting in run: 1 reports only failures, 2 reports every
	 * outcome, other values report nothing.
	 */
	private static byte modeFlag;

	static {
		statusFlag = -1;
		modeFlag = -1;
	}

	/**
	 * Replaces the display with a form showing message, optionally phone and code fields prefilled
	 * from the statics, plus OK and optional back commands handled by the game screen.
	 */
	public static Form showPhoneForm(String message, boolean withFields, boolean unused,
			boolean withBack) {
		GameMIDlet.gameScreen.clearCommands();
		dialogShown = true;
		GameState.beginNetwork();
		Form form = new Form("");
		// 手机号码
		phoneField = new TextField("手机号码", phoneNumber, 14,
				TextField.NUMERIC);
		// 验证码
		codeField = new TextField("验证码", verifyCode, 12,
				TextField.ANY);
		form.append(message);
		if (withFields) {
			form.append(phoneField);
			form.append(codeField);
		}
		GameState.okCommand = new Command(TextResources.getString(6), Command.OK, 1);
		form.addCommand(GameState.okCommand);
		if (withBack) {
			GameState.backCommand = new Command(TextResources.getString(9), Command.BACK, 1);
			form.addCommand(GameState.backCommand);
		}
		form.setCommandListener(GameMIDlet.gameScreen);
		GameMIDlet.display.setCurrent(form);
		return form;
	}

	/**
	 * Layout: six ints (serverId, requestCode, sequence, 0, clientType, 0) then phone and code as
	 * length-prefixed UTF; an 11-digit phone and 4-char code give 24 + 13 + 6 = 43 bytes. Failure
	 * yields null.
	 */
	private static byte[] buildRequest(int serverId, int requestCode, int sequenceNumber) {
		try {
			ByteArrayOutputStream arrayStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(arrayStream);
			dataStream.writeInt(serverId);
			dataStream.writeInt(requestCode);
			dataStream.writeInt(sequenceNumber);
			dataStream.writeInt(0);
			dataStream.writeInt(clientType);
			dataStream.writeInt(0);
			dataStream.writeUTF(phoneNumber);
			dataStream.writeUTF(verifyCode);
			byte[] byteAry = arrayStream.toByteArray();
			dataStream.close();
			return byteAry;
		} catch (Exception e) {
			return null;
		}
	}

	public final void run() {
		if (requestMode == 1) {
			GameState.beginNetwork();
			int returnCode;
			if (responseType == 115) {
				connection = new NetConnection(responseText, GameState.paused,
						(byte) (keyLength - 1), keyBytes, statusFlag);

				connection.connect();
				NetResponse response = connection.getResponse();
				byte[] byteAry = null;
				if (response != null) {
					byteAry = response.getBody();
				}
				// Any missing body, undecodable text, missing content or absent marker leaves 99.
				if (byteAry == null) {
					returnCode = 99;
				} else {
					String valueStr = decodeBody(response);
					if (valueStr == null) {
						returnCode = 99;
					} else {
						responseText = connection.parsePage(valueStr, 1).getContent();
						if (responseText == null) {
							returnCode = 99;
						} else {
							int indexof = responseText.indexOf("MISC_U=");
							if (indexof < 0) {
								returnCode = 99;
							} else {
								// Everything after the first MISC_U= becomes miscUrl, which the
								// next non-mode-1 run posts to; e.g. abcMISC_U=xyz gives xyz.
								miscUrl = responseText.substring("MISC_U="
										.length() + indexof);
								GameMIDlet.gameScreen.setScreen((byte) 32);
								returnCode = 999;
							}
						}
					}
				}

				if ((modeFlag == 1 && returnCode != 999) || (modeFlag == 2)) {
					connection.report(18, 51, (returnCode == 999 ? 0
							: 1));
				}
			} else {
				int returnCode1 = 99;
				if (responseType == 56) {
					connection = new NetConnection(responseText,
							GameState.paused, keyLength,
							keyBytes, statusFlag);
					byte connected = connection.connect();
					NetResponse response1 = null;
					// Only a connect result of 1 reads a reply; otherwise returnCode1 stays 99 but
					// reporting still runs.
					if (1 == connected) {
						response1 = connection.getResponse();
						// Publishes 99 and returns early, skipping the report step.
						if (response1 == null || response1.getBody() == null) {
							returnCode1 = 99;
							GameState.networkResult = returnCode1;
							GameState.endNetwork();
							return;
						}
						// The result is the new reply's type or -1, and parsing also overwrites
						// the shared statics.
						returnCode1 = parseResponse(response1
								.getBody());
					}
					if (modeFlag != 0) {
						int result = connected == 1 ? 0 : 1;
						if ((modeFlag == 1 && result != 0) || (modeFlag == 2)) {
							connection.report(
									18,
									51,
									(connected == 1 ? 0
											: 1));
						}
					}
				}
				returnCode = returnCode1;
			}
			GameState.networkResult = returnCode;
			GameState.endNetwork();
			return;
		}
		GameState.beginNetwork();
		// Cleared first so a type left from an earlier reply cannot trigger the screen change
		// below.
		responseType = -1;
		String url = miscUrl == null ? serverUrl : miscUrl;
		GameState.networkResult = sendRequest(url, 18, 51, sequenceNumber);
		// miscUrl is consumed by one request; later requests go back to serverUrl.
		miscUrl = null;
		GameState.endNetwork();
		if ((responseType == 56) || (responseType == 115)) {
			if (clientFlag == 0) {
				GameMIDlet.gameScreen.setScreen((byte) 29);
			} else {
				GameMIDlet.gameScreen.setScreen((byte) 31);
			}
		}
	}

	// 开始连接
	public final void start(int requestMode) {
		// Each call starts a fresh worker; networkResult reads 999 until that worker stores its
		// result.
		GameState.networkResult = 999;
		NetworkGameClient.requestMode = requestMode;
		workerThread = null;
		workerThread = new Thread(this);
		workerThread.start();
	}

	// 取消请求
	public static void cancelRequest() {
		// Only drops the reference; a running worker is not interrupted and still finishes.
		if (workerThread != null) {
			workerThread = null;
		}
	}

	/**
	 * A missing or empty first reply gives -1 with no retry; a non-empty reply that fails to parse
	 * is posted once more and the second parse decides; exceptions give -1.
	 */
	private static int sendRequest(String url, int serverId, int requestCode,
			int sequenceNumber) {
		byte[] requestBody = buildRequest(18, 51, sequenceNumber);
		NetRequest request = new NetRequest(url, "POST", requestBody,
				null);
		int result = 0;
		try {
			byte[] tmpResponse = null;
			NetResponse response = NetConnection.execute(request,
					GameState.paused, null);
			if (response != null) {
				tmpResponse = response.getBody();
			}
			if ((tmpResponse == null) || (tmpResponse.length <= 0)) {
				result = -1;
			} else {
				if ((result = parseResponse(tmpResponse)) != -1) {
					return result;
				}
				response = NetConnection.execute(request,
						GameState.paused, null);
				if (response != null) {
					tmpResponse = response.getBody();
				} else {
					tmpResponse = null;
				}
				if ((tmpResponse == null) || (tmpResponse.length <= 0)) {
					result = -1;
				} else if ((result = parseResponse(tmpResponse)) == -1) {
					// the second reply does not parse either: result stays -1
				}
			}
		} catch (Exception e) {
			result = -1;
		}
		return result;
	}

	// 解析响应，失败返回 -1
	private static int parseResponse(byte[] body) {
		// The first byte is the type: 56 and 115 carry a spare byte, clientFlag, sessionId, next
		// URL, length-prefixed key, statusFlag, modeFlag and a trailing byte; 49 carries nothing
		// more; other types carry a notice string.
		DataInputStream istream = openStream(body);
		responseType = -1;
		try {
			char tmpType = (char) istream.read();
			responseType = tmpType;
			if ((tmpType == 56) || (responseType == 115)) {
				istream.readByte(); // 保留字节
				clientFlag = istream.readByte();
				sessionId = istream.readUTF();
				responseText = istream.readUTF(); // URL
				keyLength = istream.readByte(); // 长度
				// A negative length throws here and the parse returns -1.
				keyBytes = new byte[keyLength];
				for (int i = 0; i < keyBytes.length; i++)
					keyBytes[i] = istream.readByte();
				statusFlag = istream.readByte();
				modeFlag = istream.readByte();
				istream.readByte();
			} else if (responseType != 49) {
				serverNotice = istream.readUTF();
			}
		} catch (Exception e) {
			closeQuietly(istream);
			return -1;
		}
		closeQuietly(istream);
		return responseType;
	}

	// 读取数据流
	private static DataInputStream openStream(byte[] bs) {
		try {
			ByteArrayInputStream istream = new ByteArrayInputStream(bs);
			return new DataInputStream(istream);
		} catch (Exception e) {
			return null;
		}
	}

	// 输入流强制关闭
	private static void closeQuietly(InputStream stream) {
		try {
			if (stream == null) {
				return;
			}
			stream.close();
		} catch (Exception e) {
		}
	}

	// 保存响应信息到字符串
	private static String decodeBody(NetResponse response) {
		if (response == null) {
			return null;
		}
		String valueStr = null;
		byte[] byteAry = null;
		if ((byteAry = response.getBody()) == null) {
			return null;
		}
		String respType = response.getContentType();
		// Bodies without a WMLC or WBXML content type, or with none, are read as UTF-8, falling
		// back to the platform encoding.
		if ((respType == null) || ((respType
				.indexOf("application/vnd.wap.wmlc") < 0)
				&& (respType.indexOf("application/vnd.wap.wbxml") < 0))) {
			try {
				valueStr = new String(byteAry, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
				valueStr = new String(byteAry);
			}
		} else {
			// Binary WAP bodies are decoded by NetConnection; its null result propagates.
			valueStr = NetConnection.decodeWbxml(byteAry);
			if (valueStr == null) {
				return null;
			}
		}
		return valueStr;
	}
}
