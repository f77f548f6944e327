/*
 * Holds one node of a markup tree and prints it as text: type 1 prints just nodeName, any other
 * type prints an element named by TagTable.getTagName(tagId) with its attributes and, recursively,
 * its children. The hasAttributes and hasChildren flags, set by callers, alone decide what
 * toString prints.
 */
import java.util.Enumeration;
import java.util.Hashtable;

//用于设置xml的类
public final class XmlNode {
	//属性
	private Hashtable attributes = new Hashtable();
	boolean hasAttributes = false;
	//孩子
	boolean hasChildren = false;
	private XmlNode[] children = null;
	int tagId = -1; //int的标签（id）
	//节点类型，1为文本节点
	private int nodeType = 2;
	String nodeName = "text";
	
	public XmlNode(int nodeType) {
		this.nodeType = nodeType;
	}
	//添加孩子（内容）
	final void addChild(XmlNode node) {
		if(children == null) {
			children = new XmlNode[1];
			children[0] = node;
			return;
		}
		XmlNode[] newNodes = new XmlNode[children.length + 1];
		System.arraycopy(children, 0, newNodes, 0, children.length);
		newNodes[newNodes.length - 1] = node;
		children = newNodes;
	}
	//插入属性
	final void setAttribute(String key, String value) {
		// Null keys or values are dropped, since Hashtable rejects them.
		if(key == null || value == null) {
			return;
		}
		attributes.put(key,value);
	}
	//转换为string
	public final String toString() {
		if (nodeType ==  1) {
			return nodeName + "\n";
		}
		//组成标签栏
		String tmpString = "<" + TagTable.getTagName(tagId);
		//属性和孩子都没有
		if(!hasAttributes && !hasChildren) {
			tmpString = tmpString + "/>\n";
		} else {
			//属性（根据key值），添加值
			if(hasAttributes) {
				// Attribute order follows Hashtable enumeration, not insertion order.
				Enumeration keys = attributes.keys();
				while (keys.hasMoreElements()) {
					String key = (String)keys.nextElement();
					tmpString = tmpString + " " + key;
					tmpString = tmpString + "=";
					tmpString = tmpString + "\"" + attributes.get(key) + "\" ";
				}
			}
			//加>
			if(hasChildren) {
				tmpString = tmpString + ">\n";
			} else {
				// Attributes without children give a self-closing tag, e.g. <a k="v" />.
				tmpString = tmpString + "/>\n";
			}
			//添加孩子
			if(hasChildren) {
				for(int i=0; i<children.length; i++) {
					tmpString = tmpString + children[i].toString();
				}
				//孩子全部加完，闭合标签栏
				tmpString = tmpString + "</" + TagTable.getTagName(tagId) + ">\n";
			}
		}
		return tmpString;
	}
}
